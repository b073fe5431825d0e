/*
 * Stand-in for the native "vcdiff" library behind com.fendavan.utils.OpenVCDiffWrapper. It
 * decodes an RFC 3284 VCDIFF patch by running Debian's xdelta3:
 *   applyPatch(old pack, patch file, output file) runs "xdelta3 -d -f -s OLD PATCH OUT"
 * and returns whether xdelta3 succeeded.
 */
#include <jni.h>
#include <spawn.h>
#include <sys/wait.h>

extern char **environ;

JNIEXPORT jboolean JNICALL
Java_com_fendavan_utils_OpenVCDiffWrapper_applyPatch(JNIEnv *env, jobject self,
		jstring oldPack, jstring patch, jstring output)
{
	const char *source = (*env)->GetStringUTFChars(env, oldPack, NULL);
	const char *delta = (*env)->GetStringUTFChars(env, patch, NULL);
	const char *target = (*env)->GetStringUTFChars(env, output, NULL);
	char *argv[] = { "xdelta3", "-d", "-f", "-s", (char *) source, (char *) delta, (char *) target, NULL };
	pid_t pid;
	int status = -1;
	int ok = posix_spawnp(&pid, "xdelta3", NULL, NULL, argv, environ) == 0
			&& waitpid(pid, &status, 0) == pid
			&& WIFEXITED(status) && WEXITSTATUS(status) == 0;
	(*env)->ReleaseStringUTFChars(env, oldPack, source);
	(*env)->ReleaseStringUTFChars(env, patch, delta);
	(*env)->ReleaseStringUTFChars(env, output, target);
	return ok ? JNI_TRUE : JNI_FALSE;
}
