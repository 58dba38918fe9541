/*
 * Only Builder writes the fields, and the chooser package reads them through package-private
 * getters. Being Serializable lets the config travel in the fragment's arguments bundle.
 */
package com.dordario.eew.view.settings.directoryChooser;

import java.io.Serializable;

/**
 * What the folder chooser opens at and allows: the name offered for a new folder, the folder it
 * starts in, whether a read-only folder may be picked and whether the new folder's name may be
 * changed. Built with builder().
 */
public final class DirectoryChooserConfig implements Serializable {

    /**
     * Any value the builder does not set stays an empty name or path, and both permissions stay
     * false.
     */
    private String newDirectoryName = "";
    private String initialDirectory = "";
    private boolean allowReadOnlyDirectory;
    private boolean allowNewDirectoryNameModification;

    /**
     * Private, so a config can only come from builder().
     */
    private DirectoryChooserConfig() {
    }

    public static Builder builder() {
        return new Builder();
    }

    String getNewDirectoryName() {
        return newDirectoryName;
    }

    String getInitialDirectory() {
        return initialDirectory;
    }

    boolean isReadOnlyDirectoryAllowed() {
        return allowReadOnlyDirectory;
    }

    boolean isNewDirectoryNameModificationAllowed() {
        return allowNewDirectoryNameModification;
    }

    public static final class Builder {
        /**
         * Each builder holds one instance, and build returns it without copying, so setter calls
         * made after build still change the config already handed out.
         */
        private final DirectoryChooserConfig config = new DirectoryChooserConfig();

        public Builder newDirectoryName(String name) {
            config.newDirectoryName = name;
            return this;
        }

        public Builder initialDirectory(String path) {
            config.initialDirectory = path;
            return this;
        }

        public Builder allowReadOnlyDirectory(boolean allow) {
            config.allowReadOnlyDirectory = allow;
            return this;
        }

        public Builder allowNewDirectoryNameModification(boolean allow) {
            config.allowNewDirectoryNameModification = allow;
            return this;
        }

        public DirectoryChooserConfig build() {
            return config;
        }
    }
}
