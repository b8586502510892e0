/*
 * STAND-IN for the app's FFmpeg native libraries (libffmpeg.so, libffmpeg-jni.so,
 * libffmpeg-invoke.so), whose JNI code is not part of the project. The build compiles this one
 * file under each of the three names. It provides every native method of dortator.adr.jni.FFMpegJNI,
 * FFMpegInvoke, JNITest and dortator.pda.media.FFMpegPlayer:
 * - ffmpegMain, ffmpegTest and FFMpegInvoke.main run the `ffmpeg` program (Debian's package) and
 *   return its exit status. The argument array is ffmpeg's argv: its first entry stands in the
 *   place of the program name (FFMpegArgs puts a placeholder there).
 * - ffmpegVersion and JNITest.test give the first line of `ffmpeg -version`.
 * - The player natives keep only the file name: nothing is decoded or rendered, and no audio
 *   frequency is reported.
 */
#include <jni.h>
#include <fcntl.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <errno.h>
#include <stdint.h>

extern char **environ;

static jint run_ffmpeg(JNIEnv *env, jobjectArray args)
{
	jsize n = args == NULL ? 0 : (*env)->GetArrayLength(env, args);
	char **argv = calloc(n + 2, sizeof(char *));
	jsize i;
	argv[0] = "ffmpeg";
	for (i = 1; i < n; i++) {
		jstring s = (jstring) (*env)->GetObjectArrayElement(env, args, i);
		const char *c = (*env)->GetStringUTFChars(env, s, NULL);
		argv[i] = strdup(c);
		(*env)->ReleaseStringUTFChars(env, s, c);
		(*env)->DeleteLocalRef(env, s);
	}
	/* ffmpeg must not read the JVM's standard input nor write on its standard output */
	posix_spawn_file_actions_t fa;
	posix_spawn_file_actions_init(&fa);
	posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
	posix_spawn_file_actions_addopen(&fa, 1, "/dev/null", O_WRONLY, 0);
	pid_t pid;
	int status = -1;
	if (posix_spawnp(&pid, "ffmpeg", &fa, NULL, argv, environ) == 0) {
		int st = 0;
		while (waitpid(pid, &st, 0) < 0 && errno == EINTR)
			;
		status = WIFEXITED(st) ? WEXITSTATUS(st) : -1;
	}
	posix_spawn_file_actions_destroy(&fa);
	for (i = 1; i < n; i++)
		free(argv[i]);
	free(argv);
	return status;
}

static jstring ffmpeg_version(JNIEnv *env)
{
	char line[256] = "";
	FILE *f = popen("ffmpeg -version </dev/null 2>/dev/null", "r");
	if (f == NULL)
		return NULL;
	if (fgets(line, sizeof(line), f) != NULL)
		line[strcspn(line, "\r\n")] = 0;
	pclose(f);
	return (*env)->NewStringUTF(env, line);
}

JNIEXPORT jint JNICALL Java_dortator_adr_jni_FFMpegJNI_ffmpegRegister(JNIEnv *env, jclass c)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_dortator_adr_jni_FFMpegJNI_ffmpegMain___3Ljava_lang_String_2(JNIEnv *env, jclass c, jobjectArray args)
{
	return run_ffmpeg(env, args);
}

JNIEXPORT jint JNICALL Java_dortator_adr_jni_FFMpegJNI_ffmpegTest(JNIEnv *env, jclass c, jobjectArray args)
{
	return run_ffmpeg(env, args);
}

JNIEXPORT jstring JNICALL Java_dortator_adr_jni_FFMpegJNI_ffmpegVersion(JNIEnv *env, jclass c)
{
	return ffmpeg_version(env);
}

JNIEXPORT jint JNICALL Java_dortator_adr_jni_FFMpegInvoke_main(JNIEnv *env, jclass c, jstring libPath, jobjectArray args)
{
	return run_ffmpeg(env, args);
}

JNIEXPORT jstring JNICALL Java_dortator_adr_jni_JNITest_test(JNIEnv *env, jclass c)
{
	return ffmpeg_version(env);
}

JNIEXPORT void JNICALL Java_dortator_adr_jni_JNITest_testSurfaceRender(JNIEnv *env, jclass c, jobject surface)
{
}

JNIEXPORT jlong JNICALL Java_dortator_pda_media_FFMpegPlayer_newPlayer(JNIEnv *env, jclass c, jstring videoName)
{
	const char *s = (*env)->GetStringUTFChars(env, videoName, NULL);
	char *player = strdup(s);
	(*env)->ReleaseStringUTFChars(env, videoName, s);
	return (jlong) (intptr_t) player;
}

JNIEXPORT void JNICALL Java_dortator_pda_media_FFMpegPlayer_destroy(JNIEnv *env, jclass c, jlong player)
{
	free((void *) (intptr_t) player);
}

JNIEXPORT void JNICALL Java_dortator_pda_media_FFMpegPlayer_start(JNIEnv *env, jclass c, jlong player)
{
}

JNIEXPORT void JNICALL Java_dortator_pda_media_FFMpegPlayer_setOutput(JNIEnv *env, jobject o, jlong player, jobject surface, jobject audioTrack)
{
}

JNIEXPORT void JNICALL Java_dortator_pda_media_FFMpegPlayer_stop(JNIEnv *env, jclass c, jlong player)
{
}

JNIEXPORT jint JNICALL Java_dortator_pda_media_FFMpegPlayer_getAudioFrequency(JNIEnv *env, jclass c, jlong player)
{
	return 0;
}
