/*
 * Replacement for the app's native "mad" library: the JNI side of
 * com.altavel.libs.ReadyPlayThread2.decodeMp3(byte[]). It decodes the MP3 buffer with
 * Debian's libmad and hands the PCM (16-bit, native order) back to the Java object through
 * onPCMDataHead(channels, sampleRate, bits) once, then onPCMDataArrive(buf, len) per frame.
 */
#include <jni.h>
#include <mad.h>
#include <stdlib.h>
#include <string.h>

struct job {
	JNIEnv *env;
	jobject self;
	jmethodID head, arrive;
	unsigned char *data;
	unsigned long size;
	int started;
	jbyteArray out;
	int frames;
};

static enum mad_flow input(void *data, struct mad_stream *stream)
{
	struct job *job = data;
	if (!job->size)
		return MAD_FLOW_STOP;
	mad_stream_buffer(stream, job->data, job->size);
	job->size = 0;
	return MAD_FLOW_CONTINUE;
}

static short scale(mad_fixed_t sample)
{
	sample += (1L << (MAD_F_FRACBITS - 16));
	if (sample >= MAD_F_ONE)
		sample = MAD_F_ONE - 1;
	else if (sample < -MAD_F_ONE)
		sample = -MAD_F_ONE;
	return (short) (sample >> (MAD_F_FRACBITS + 1 - 16));
}

static enum mad_flow output(void *data, struct mad_header const *header, struct mad_pcm *pcm)
{
	struct job *job = data;
	JNIEnv *env = job->env;
	unsigned int n, c, i = 0, len = pcm->length * pcm->channels * 2;
	short *buf;

	if (!job->started) {
		job->started = 1;
		(*env)->CallVoidMethod(env, job->self, job->head, (jint) pcm->channels,
				(jint) pcm->samplerate, (jint) 16);
		if ((*env)->ExceptionCheck(env))
			return MAD_FLOW_STOP;
	}
	buf = malloc(len);
	for (n = 0; n < pcm->length; n++)
		for (c = 0; c < pcm->channels; c++)
			buf[i++] = scale(pcm->samples[c][n]);
	if (job->out == NULL || (*env)->GetArrayLength(env, job->out) < (jsize) len) {
		if (job->out)
			(*env)->DeleteLocalRef(env, job->out);
		job->out = (*env)->NewByteArray(env, len);
	}
	(*env)->SetByteArrayRegion(env, job->out, 0, len, (jbyte *) buf);
	free(buf);
	(*env)->CallVoidMethod(env, job->self, job->arrive, job->out, (jint) len);
	job->frames++;
	return (*env)->ExceptionCheck(env) ? MAD_FLOW_STOP : MAD_FLOW_CONTINUE;
}

static enum mad_flow error(void *data, struct mad_stream *stream, struct mad_frame *frame)
{
	return MAD_FLOW_CONTINUE;
}

JNIEXPORT jint JNICALL Java_com_altavel_libs_ReadyPlayThread2_decodeMp3(JNIEnv *env, jobject self,
		jbyteArray mp3)
{
	struct job job = { env, self, 0, 0, NULL, 0, 0, NULL, 0 };
	struct mad_decoder decoder;
	jclass cls = (*env)->GetObjectClass(env, self);
	jsize size;

	if (mp3 == NULL)
		return -1;
	job.head = (*env)->GetMethodID(env, cls, "onPCMDataHead", "(III)V");
	job.arrive = (*env)->GetMethodID(env, cls, "onPCMDataArrive", "([BI)V");
	if (job.head == NULL || job.arrive == NULL)
		return -1;
	size = (*env)->GetArrayLength(env, mp3);
	job.data = malloc(size + MAD_BUFFER_GUARD);
	(*env)->GetByteArrayRegion(env, mp3, 0, size, (jbyte *) job.data);
	memset(job.data + size, 0, MAD_BUFFER_GUARD);
	job.size = size + MAD_BUFFER_GUARD;
	mad_decoder_init(&decoder, &job, input, 0, 0, output, error, 0);
	mad_decoder_run(&decoder, MAD_DECODER_MODE_SYNC);
	mad_decoder_finish(&decoder);
	free(job.data);
	return job.frames;
}
