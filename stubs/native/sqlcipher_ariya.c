/*
 * Stand-in for the native licence and purchase store of com.dordario.eew.database.SoundData
 * (libsqlcipher_ariya.so, which can't be had). Built with gcc during the Maven build and found
 * through java.library.path.
 *
 * The store is a text file beside the path that ni() gets (that path plus ".lic"):
 *   "b <id>"    an item id that sb() stored,
 *   "s <hex>"   the value that si() stored, as hex of its UTF-8 bytes.
 * Nothing else writes it, so cb() is true only for what sb() stored; gab() marks a book "1" once
 * its id (book + 9) is stored; gd() hands out the stored value for item 2 with total 0 and no key
 * material at all; cd() starts a fresh store for a freshly copied file and answers true.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_IDS 64

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *store_path = NULL;

struct store {
    int ids[MAX_IDS];
    int count;
    char *value; /* hex, or NULL */
};

static char *path_of(JNIEnv *env, jstring path) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    char *result = malloc(strlen(chars) + 5);
    sprintf(result, "%s.lic", chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return result;
}

static void load(struct store *s) {
    FILE *f;
    long size;
    char *text, *line, *next;
    s->count = 0;
    s->value = NULL;
    if (store_path == NULL || (f = fopen(store_path, "r")) == NULL)
        return;
    fseek(f, 0, SEEK_END);
    size = ftell(f);
    rewind(f);
    text = malloc(size + 1);
    text[fread(text, 1, size, f)] = '\0';
    fclose(f);
    for (line = text; *line != '\0'; line = next) {
        next = strchr(line, '\n');
        if (next == NULL)
            next = line + strlen(line);
        else
            *next++ = '\0';
        if (line[0] == 'b' && s->count < MAX_IDS) {
            s->ids[s->count++] = atoi(line + 2);
        } else if (line[0] == 's') {
            free(s->value);
            s->value = strdup(line + 2);
        }
    }
    free(text);
}

static int save(const struct store *s) {
    FILE *f;
    int i;
    if (store_path == NULL || (f = fopen(store_path, "w")) == NULL)
        return 0;
    for (i = 0; i < s->count; i++)
        fprintf(f, "b %d\n", s->ids[i]);
    if (s->value != NULL)
        fprintf(f, "s %s\n", s->value);
    return fclose(f) == 0;
}

static int stored(const struct store *s, int id) {
    int i;
    for (i = 0; i < s->count; i++)
        if (s->ids[i] == id)
            return 1;
    return 0;
}

JNIEXPORT void JNICALL Java_com_dordario_eew_database_SoundData_ni(JNIEnv *env, jobject self, jstring path, jstring key) {
    pthread_mutex_lock(&lock);
    free(store_path);
    store_path = path_of(env, path);
    pthread_mutex_unlock(&lock);
}

/* The store is read and written on each call; nothing stays open. */
JNIEXPORT void JNICALL Java_com_dordario_eew_database_SoundData_close(JNIEnv *env, jobject self) {
}

JNIEXPORT jboolean JNICALL Java_com_dordario_eew_database_SoundData_cb(JNIEnv *env, jobject self, jint id) {
    struct store s;
    int result;
    pthread_mutex_lock(&lock);
    load(&s);
    result = stored(&s, id);
    free(s.value);
    pthread_mutex_unlock(&lock);
    return result ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_dordario_eew_database_SoundData_sb(JNIEnv *env, jobject self, jint id) {
    struct store s;
    int result = 1;
    pthread_mutex_lock(&lock);
    load(&s);
    if (!stored(&s, id)) {
        if (s.count == MAX_IDS) {
            result = 0;
        } else {
            s.ids[s.count++] = id;
            result = save(&s);
        }
    }
    free(s.value);
    pthread_mutex_unlock(&lock);
    return result ? JNI_TRUE : JNI_FALSE;
}

/* Called after a fresh copy of the store's file: the store starts empty for it. */
JNIEXPORT jboolean JNICALL Java_com_dordario_eew_database_SoundData_cd(JNIEnv *env, jobject self, jstring prev, jstring next, jstring key) {
    char *path = path_of(env, prev);
    remove(path);
    free(path);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_dordario_eew_database_SoundData_si(JNIEnv *env, jobject self, jstring value) {
    struct store s;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    size_t i, length = strlen(chars);
    char *hex = malloc(length * 2 + 1);
    int result;
    for (i = 0; i < length; i++)
        sprintf(hex + i * 2, "%02x", (unsigned char) chars[i]);
    hex[length * 2] = '\0';
    (*env)->ReleaseStringUTFChars(env, value, chars);
    pthread_mutex_lock(&lock);
    load(&s);
    free(s.value);
    s.value = hex;
    result = save(&s);
    free(s.value);
    pthread_mutex_unlock(&lock);
    return result ? JNI_TRUE : JNI_FALSE;
}

/* Entry i (0 to 6) is "1" once id i + 9 is stored: the book's content was installed. */
JNIEXPORT jobjectArray JNICALL Java_com_dordario_eew_database_SoundData_gab(JNIEnv *env, jobject self) {
    struct store s;
    jobjectArray result = (*env)->NewObjectArray(env, 7, (*env)->FindClass(env, "java/lang/String"), NULL);
    int i;
    pthread_mutex_lock(&lock);
    load(&s);
    for (i = 0; i < 7; i++)
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, stored(&s, i + 9) ? "1" : "0"));
    free(s.value);
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_dordario_eew_database_SoundData_gd(JNIEnv *env, jobject self, jint id, jint total) {
    struct store s;
    char *text;
    size_t i, length = 0;
    jstring result;
    pthread_mutex_lock(&lock);
    load(&s);
    if (id == 2 && total == 0 && s.value != NULL)
        length = strlen(s.value) / 2;
    text = malloc(length + 1);
    for (i = 0; i < length; i++) {
        unsigned int byte;
        sscanf(s.value + i * 2, "%2x", &byte);
        text[i] = (char) byte;
    }
    text[length] = '\0';
    free(s.value);
    pthread_mutex_unlock(&lock);
    result = (*env)->NewStringUTF(env, text);
    free(text);
    return result;
}
