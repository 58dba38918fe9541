/*
 * Empty abstract supertype shared by the request model classes.
 */
package com.dordario.eew.network.base;

public abstract class BaseModel {
}
