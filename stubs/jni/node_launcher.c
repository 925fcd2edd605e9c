/*
 * Stand-in for the native Node runtime's JNI launcher (libnode_launcher). The real library runs
 * Node inside the app's process; this one starts this machine's `node` as a child process with
 * the given argv, working directory and extra environment, appending its output to logPath.
 * Returns 0 when the child was launched.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

extern char **environ;

/* The Java strings, then the NULL-terminated suffix (if any). */
static char **to_strings(JNIEnv *e, jobjectArray arr, char **suffix) {
    int n = (*e)->GetArrayLength(e, arr), p = 0;
    while (suffix && suffix[p]) p++;
    char **out = calloc(n + p + 1, sizeof(char *));
    for (int i = 0; i < n; i++) {
        jstring s = (jstring) (*e)->GetObjectArrayElement(e, arr, i);
        const char *c = (*e)->GetStringUTFChars(e, s, NULL);
        out[i] = strdup(c);
        (*e)->ReleaseStringUTFChars(e, s, c);
    }
    for (int i = 0; i < p; i++) out[n + i] = suffix[i];
    return out;
}

JNIEXPORT jint JNICALL Java_com_cyvidex_iptv_node_NodeRunner_nativeStart(
        JNIEnv *e, jobject self, jobjectArray argv, jstring cwd, jstring logPath, jobjectArray env) {
    char **args = to_strings(e, argv, NULL);
    /* The app's entries come first, so they win over the inherited ones. */
    char **envp = to_strings(e, env, environ);
    const char *dir = (*e)->GetStringUTFChars(e, cwd, NULL);
    const char *log = (*e)->GetStringUTFChars(e, logPath, NULL);
    int fd = open(log, O_WRONLY | O_CREAT | O_APPEND, 0644);
    pid_t pid = fork();
    if (pid == 0) {
        if (fd >= 0) { dup2(fd, 1); dup2(fd, 2); }
        if (chdir(dir) != 0) _exit(126);
        execvpe(args[0], args, envp);
        _exit(127);
    }
    if (fd >= 0) close(fd);
    (*e)->ReleaseStringUTFChars(e, cwd, dir);
    (*e)->ReleaseStringUTFChars(e, logPath, log);
    return pid > 0 ? 0 : -1;
}
