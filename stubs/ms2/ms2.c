/*
 * ms2.c - a small stand-in for the native media library ms2, written from its Java callers
 * (com.norvira.AudioStream, H264Encoder, H264Decoder, ImageConvert, MSDraw, MSDrawScale). It holds
 * every native method those classes declare, and only those.
 *
 * Computed from the input:
 *  - ImageConvert: NV21 to I420 and I420 to I420, rotated clockwise by rotate % 360. width and
 *    height are the output size; for 90 and 270 the input is height x width.
 *  - AudioStream: handles and nodes. WriteData feeds a node (16 kHz mono s16le); a playback thread
 *    per stream takes 50 ms from every node each 50 ms and mixes them with saturation. GetMax and
 *    GetLocalMax give the peak (0..32767) of the last 100-200 ms of a node / of the capture.
 *    GetData hands out capture in 1600-byte chunks (50 ms), one per 50 ms of real time.
 *
 * Stand-ins for a device or a codec:
 *  - Microphone: raw 16 kHz mono s16le PCM read, in a loop, from the file named by the environment
 *    variable MS2_CAPTURE_FILE. Unset, unreadable or empty: no capture, GetData returns 0.
 *  - Speaker: the mixed output (16 kHz mono s16le) is appended to the file named by
 *    MS2_PLAYBACK_FILE. Unset: dropped. 50 ms in which no node had audio are not written.
 *  - Video codec: this is NOT H.264. H264Encoder writes and H264Decoder reads this file's own frame
 *    format: "MS2V", width (u16 big-endian), height (u16 big-endian), flags (u8, bit 0 = key
 *    frame), then the I420 planes Y, U, V, each halved both ways by averaging 2x2 blocks. A w x h
 *    frame takes 9 + about 3*w*h/8 bytes, so it fits the caller's w*h output buffer. Encode returns
 *    size | 0x01000000 for a key frame (the first, a forced one, and every gop-th). The decoder gives
 *    back I420 of the full size by repeating pixels.
 *  - Renderer: MSDraw and MSDrawScale keep their handles and sizes and accept I420 frames. There is
 *    no window to draw on here, so nothing is drawn (a null Surface, all Robolectric gives, too).
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux ms2.c -o libms2.so
 */
#define _POSIX_C_SOURCE 200809L

#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* ---------------------------------------------------------------- handles */

enum { KIND_AUDIO = 1, KIND_ENCODER, KIND_DECODER, KIND_DRAW, KIND_DRAWSCALE };

#define MAX_HANDLES 1024

static struct {
	int kind;
	void *obj;
} handles[MAX_HANDLES];
static int next_slot = 0;

/* Guards the handle table and every object in it; each native call holds it while it uses one. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Caller holds lock. Returns 1..MAX_HANDLES, or 0 when the table is full. */
static int handle_put(int kind, void *obj)
{
	int i;

	for (i = 0; i < MAX_HANDLES; i++) {
		int slot = (next_slot + i) % MAX_HANDLES;

		if (handles[slot].obj == NULL) {
			handles[slot].kind = kind;
			handles[slot].obj = obj;
			next_slot = (slot + 1) % MAX_HANDLES;
			return slot + 1;
		}
	}
	return 0;
}

/* Caller holds lock. */
static void *handle_get(int kind, jint h)
{
	if (h < 1 || h > MAX_HANDLES || handles[h - 1].kind != kind)
		return NULL;
	return handles[h - 1].obj;
}

/* Caller holds lock. Removes the handle and returns its object. */
static void *handle_take(int kind, jint h)
{
	void *obj = handle_get(kind, h);

	if (obj != NULL) {
		handles[h - 1].kind = 0;
		handles[h - 1].obj = NULL;
	}
	return obj;
}

/* Creates a handle for obj, or frees obj and returns 0. */
static jint handle_new(int kind, void *obj)
{
	jint h = 0;

	if (obj == NULL)
		return 0;
	pthread_mutex_lock(&lock);
	h = handle_put(kind, obj);
	pthread_mutex_unlock(&lock);
	if (h == 0)
		free(obj);
	return h;
}

static void handle_free(int kind, jint h)
{
	pthread_mutex_lock(&lock);
	free(handle_take(kind, h));
	pthread_mutex_unlock(&lock);
}

/* ---------------------------------------------------------------- I420 planes */

#define MAX_SIDE 4096

static int half(int n)
{
	return (n + 1) / 2;
}

static long i420_size(int w, int h)
{
	return (long) w * h + 2L * half(w) * half(h);
}

/*
 * Rotates a plane clockwise by r (0, 90, 180 or 270) into dst of dw x dh. The source is dw x dh
 * for 0 and 180, dh x dw for 90 and 270, and is read every step bytes, so NV21's interleaved V
 * and U are read in place.
 */
static void plane_rotate(const uint8_t *src, int step, uint8_t *dst, int dw, int dh, int r)
{
	int sw = (r == 90 || r == 270) ? dh : dw;
	int sh = (r == 90 || r == 270) ? dw : dh;
	int x, y, sx, sy;

	for (y = 0; y < dh; y++) {
		for (x = 0; x < dw; x++) {
			switch (r) {
			case 90:
				sx = y;
				sy = sh - 1 - x;
				break;
			case 180:
				sx = sw - 1 - x;
				sy = sh - 1 - y;
				break;
			case 270:
				sx = sw - 1 - y;
				sy = x;
				break;
			default:
				sx = x;
				sy = y;
				break;
			}
			dst[(long) y * dw + x] = src[((long) sy * sw + sx) * step];
		}
	}
}

/* Halves a w x h plane both ways by averaging 2x2 blocks into half(w) x half(h). */
static void plane_half(const uint8_t *src, int w, int h, uint8_t *dst)
{
	int hw = half(w), hh = half(h), x, y;

	for (y = 0; y < hh; y++) {
		const uint8_t *r0 = src + (long) (2 * y) * w;
		const uint8_t *r1 = src + (long) (2 * y + 1 < h ? 2 * y + 1 : 2 * y) * w;

		for (x = 0; x < hw; x++) {
			int x0 = 2 * x, x1 = 2 * x + 1 < w ? 2 * x + 1 : 2 * x;

			dst[(long) y * hw + x] = (uint8_t) ((r0[x0] + r0[x1] + r1[x0] + r1[x1] + 2) / 4);
		}
	}
}

/* Doubles a half(w) x half(h) plane back to w x h by repeating each pixel. */
static void plane_double(const uint8_t *src, int w, int h, uint8_t *dst)
{
	int hw = half(w), x, y;

	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++)
			dst[(long) y * w + x] = src[(long) (y / 2) * hw + x / 2];
}

/* ---------------------------------------------------------------- ImageConvert */

static void convert(JNIEnv *env, jbyteArray yuv, jbyteArray out, jint width, jint height,
		jint rotate, int nv21)
{
	int r = ((rotate % 360) + 360) % 360 / 90 * 90;
	int cw = half(width), ch = half(height);
	long ysize = (long) width * height, csize = (long) cw * ch;
	uint8_t *src, *dst;

	if (yuv == NULL || out == NULL || width <= 0 || height <= 0
			|| width > MAX_SIDE || height > MAX_SIDE)
		return;
	if ((*env)->GetArrayLength(env, yuv) < ysize + 2 * csize
			|| (*env)->GetArrayLength(env, out) < ysize + 2 * csize)
		return;

	src = (*env)->GetPrimitiveArrayCritical(env, yuv, NULL);
	if (src == NULL)
		return;
	dst = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
	if (dst == NULL) {
		(*env)->ReleasePrimitiveArrayCritical(env, yuv, src, JNI_ABORT);
		return;
	}

	plane_rotate(src, 1, dst, width, height, r);
	if (nv21) {
		/* after Y, NV21 holds V and U interleaved */
		plane_rotate(src + ysize + 1, 2, dst + ysize, cw, ch, r);
		plane_rotate(src + ysize, 2, dst + ysize + csize, cw, ch, r);
	} else {
		plane_rotate(src + ysize, 1, dst + ysize, cw, ch, r);
		plane_rotate(src + ysize + csize, 1, dst + ysize + csize, cw, ch, r);
	}

	(*env)->ReleasePrimitiveArrayCritical(env, out, dst, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, yuv, src, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_norvira_ImageConvert_NV21ToI420Rotate(JNIEnv *env, jobject thiz,
		jbyteArray yuv, jbyteArray out, jint width, jint height, jint rotate)
{
	convert(env, yuv, out, width, height, rotate, 1);
}

JNIEXPORT void JNICALL Java_com_norvira_ImageConvert_I420Rotate(JNIEnv *env, jobject thiz,
		jbyteArray yuv, jbyteArray out, jint width, jint height, jint rotate)
{
	convert(env, yuv, out, width, height, rotate, 0);
}

/* ---------------------------------------------------------------- video frame format */

#define FRAME_HEADER 9
#define KEY_FRAME 0x01000000

static long frame_size(int w, int h)
{
	int cw = half(w), ch = half(h);

	return FRAME_HEADER + (long) half(w) * half(h) + 2L * half(cw) * half(ch);
}

typedef struct {
	int width, height, gop;
	long frames;
} encoder_t;

typedef struct {
	int width, height;
} decoder_t;

/* Encoders and decoders both start with width and height: side 0 is the width, 1 the height. */
static jint codec_side(int kind, jint handle, int side)
{
	int *size;
	jint value = 0;

	pthread_mutex_lock(&lock);
	size = handle_get(kind, handle);
	if (size != NULL)
		value = size[side];
	pthread_mutex_unlock(&lock);
	return value;
}

JNIEXPORT jint JNICALL Java_com_norvira_H264Encoder_Open(JNIEnv *env, jobject thiz, jint w, jint h,
		jint kbps, jint fps, jint gop)
{
	encoder_t *e;

	if (w <= 0 || h <= 0 || w > MAX_SIDE || h > MAX_SIDE)
		return 0;
	e = calloc(1, sizeof *e);
	if (e != NULL) {
		e->width = w;
		e->height = h;
		e->gop = gop;
	}
	return handle_new(KIND_ENCODER, e);
}

JNIEXPORT jint JNICALL Java_com_norvira_H264Encoder_Encode(JNIEnv *env, jobject thiz, jint handle,
		jbyteArray in, jbyteArray out, jint force_key)
{
	encoder_t *e;
	uint8_t *src, *dst;
	int w, h, cw, ch, key;
	long size;
	jint result = 0;

	if (in == NULL || out == NULL)
		return 0;

	pthread_mutex_lock(&lock);
	e = handle_get(KIND_ENCODER, handle);
	if (e == NULL)
		goto done;
	w = e->width;
	h = e->height;
	cw = half(w);
	ch = half(h);
	size = frame_size(w, h);
	if ((*env)->GetArrayLength(env, in) < i420_size(w, h) || (*env)->GetArrayLength(env, out) < size)
		goto done;
	key = e->frames == 0 || force_key != 0 || (e->gop > 0 && e->frames % e->gop == 0);

	src = (*env)->GetPrimitiveArrayCritical(env, in, NULL);
	if (src == NULL)
		goto done;
	dst = (*env)->GetPrimitiveArrayCritical(env, out, NULL);
	if (dst == NULL) {
		(*env)->ReleasePrimitiveArrayCritical(env, in, src, JNI_ABORT);
		goto done;
	}
	memcpy(dst, "MS2V", 4);
	dst[4] = (uint8_t) (w >> 8);
	dst[5] = (uint8_t) w;
	dst[6] = (uint8_t) (h >> 8);
	dst[7] = (uint8_t) h;
	dst[8] = (uint8_t) key;
	plane_half(src, w, h, dst + FRAME_HEADER);
	plane_half(src + (long) w * h, cw, ch, dst + FRAME_HEADER + (long) half(w) * half(h));
	plane_half(src + (long) w * h + (long) cw * ch, cw, ch,
			dst + FRAME_HEADER + (long) half(w) * half(h) + (long) half(cw) * half(ch));
	(*env)->ReleasePrimitiveArrayCritical(env, out, dst, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, in, src, JNI_ABORT);

	e->frames++;
	result = (jint) size | (key ? KEY_FRAME : 0);
done:
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT jint JNICALL Java_com_norvira_H264Encoder_Close(JNIEnv *env, jobject thiz, jint handle)
{
	handle_free(KIND_ENCODER, handle);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_norvira_H264Encoder_GetWidth(JNIEnv *env, jobject thiz, jint handle)
{
	return codec_side(KIND_ENCODER, handle, 0);
}

JNIEXPORT jint JNICALL Java_com_norvira_H264Encoder_GetHeight(JNIEnv *env, jobject thiz, jint handle)
{
	return codec_side(KIND_ENCODER, handle, 1);
}

JNIEXPORT jint JNICALL Java_com_norvira_H264Decoder_Open(JNIEnv *env, jobject thiz)
{
	return handle_new(KIND_DECODER, calloc(1, sizeof(decoder_t)));
}

/* Returns a new I420 array of the frame's size, or NULL for a frame that is not this format. */
JNIEXPORT jbyteArray JNICALL Java_com_norvira_H264Decoder_Decode(JNIEnv *env, jobject thiz,
		jint handle, jbyteArray in, jint len)
{
	uint8_t head[FRAME_HEADER];
	uint8_t *src, *dst;
	jbyteArray out;
	decoder_t *d;
	int w, h, cw, ch;

	if (in == NULL || len < FRAME_HEADER || len > (*env)->GetArrayLength(env, in))
		return NULL;
	(*env)->GetByteArrayRegion(env, in, 0, FRAME_HEADER, (jbyte *) head);
	w = head[4] << 8 | head[5];
	h = head[6] << 8 | head[7];
	if (memcmp(head, "MS2V", 4) != 0 || w <= 0 || h <= 0 || w > MAX_SIDE || h > MAX_SIDE
			|| len < frame_size(w, h))
		return NULL;
	cw = half(w);
	ch = half(h);

	out = (*env)->NewByteArray(env, (jsize) i420_size(w, h));
	if (out == NULL)
		return NULL;

	pthread_mutex_lock(&lock);
	d = handle_get(KIND_DECODER, handle);
	if (d == NULL) {
		pthread_mutex_unlock(&lock);
		return NULL;
	}
	src = (*env)->GetPrimitiveArrayCritical(env, in, NULL);
	dst = src == NULL ? NULL : (*env)->GetPrimitiveArrayCritical(env, out, NULL);
	if (dst == NULL) {
		if (src != NULL)
			(*env)->ReleasePrimitiveArrayCritical(env, in, src, JNI_ABORT);
		pthread_mutex_unlock(&lock);
		return NULL;
	}
	plane_double(src + FRAME_HEADER, w, h, dst);
	plane_double(src + FRAME_HEADER + (long) half(w) * half(h), cw, ch, dst + (long) w * h);
	plane_double(src + FRAME_HEADER + (long) half(w) * half(h) + (long) half(cw) * half(ch), cw, ch,
			dst + (long) w * h + (long) cw * ch);
	(*env)->ReleasePrimitiveArrayCritical(env, out, dst, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, in, src, JNI_ABORT);

	d->width = w;
	d->height = h;
	pthread_mutex_unlock(&lock);
	return out;
}

JNIEXPORT jint JNICALL Java_com_norvira_H264Decoder_Close(JNIEnv *env, jobject thiz, jint handle)
{
	handle_free(KIND_DECODER, handle);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_norvira_H264Decoder_GetWidth(JNIEnv *env, jobject thiz, jint handle)
{
	return codec_side(KIND_DECODER, handle, 0);
}

JNIEXPORT jint JNICALL Java_com_norvira_H264Decoder_GetHeight(JNIEnv *env, jobject thiz, jint handle)
{
	return codec_side(KIND_DECODER, handle, 1);
}

/* ---------------------------------------------------------------- MSDraw, MSDrawScale */

typedef struct {
	int width, height, scale_width, scale_height;
} draw_t;

static jint draw_create(int kind, jint width, jint height, jint scale_width, jint scale_height)
{
	draw_t *d = calloc(1, sizeof *d);

	if (d != NULL) {
		d->width = width;
		d->height = height;
		d->scale_width = scale_width;
		d->scale_height = scale_height;
	}
	return handle_new(kind, d);
}

JNIEXPORT jint JNICALL Java_com_norvira_MSDraw_xCreate(JNIEnv *env, jobject thiz, jint width,
		jint height, jint scaleWidth, jint scaleHeight)
{
	return draw_create(KIND_DRAW, width, height, scaleWidth, scaleHeight);
}

JNIEXPORT void JNICALL Java_com_norvira_MSDraw_xDraw(JNIEnv *env, jobject thiz, jint handle,
		jobject surface, jbyteArray image)
{
	/* no window to post the frame to here (see the top), so it is taken as it is */
}

JNIEXPORT void JNICALL Java_com_norvira_MSDraw_xDestroy(JNIEnv *env, jobject thiz, jint handle)
{
	handle_free(KIND_DRAW, handle);
}

JNIEXPORT jint JNICALL Java_com_norvira_MSDrawScale_xCreate(JNIEnv *env, jobject thiz, jint width,
		jint height, jint scaleWidth, jint scaleHeight)
{
	return draw_create(KIND_DRAWSCALE, width, height, scaleWidth, scaleHeight);
}

/* x and y are the offset in the view, scale is a percentage. */
JNIEXPORT void JNICALL Java_com_norvira_MSDrawScale_xDraw(JNIEnv *env, jobject thiz, jint handle,
		jobject surface, jbyteArray image, jint x, jint y, jint scale)
{
	/* no window to post the frame to here (see the top), so it is taken as it is */
}

JNIEXPORT void JNICALL Java_com_norvira_MSDrawScale_xDestroy(JNIEnv *env, jobject thiz, jint handle)
{
	handle_free(KIND_DRAWSCALE, handle);
}

/* ---------------------------------------------------------------- AudioStream */

#define SAMPLE_RATE 16000
#define CHUNK_MS 50
#define CHUNK_SAMPLES (SAMPLE_RATE * CHUNK_MS / 1000)
#define CHUNK_BYTES (CHUNK_SAMPLES * 2)
#define NODE_SAMPLES SAMPLE_RATE
#define MAX_NODES 64
#define PEAK_WINDOW_MS 100

/* Peak of the current 100 ms window and of the one before it. */
typedef struct {
	long long window;
	int cur, prev;
} meter_t;

typedef struct {
	int id;
	int16_t buf[NODE_SAMPLES];
	int head, count;
	meter_t peak;
} node_t;

typedef struct {
	node_t *nodes[MAX_NODES];
	int next_id;
	FILE *capture, *playback;
	long long capture_due;
	meter_t capture_peak;
	int stop;
	pthread_t thread;
} audio_t;

static long long now_ms(void)
{
	struct timespec ts;

	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void meter_roll(meter_t *m, long long now)
{
	long long w = now / PEAK_WINDOW_MS;

	if (w != m->window) {
		m->prev = w == m->window + 1 ? m->cur : 0;
		m->cur = 0;
		m->window = w;
	}
}

static void meter_add(meter_t *m, const int16_t *s, int n)
{
	int i;

	meter_roll(m, now_ms());
	for (i = 0; i < n; i++) {
		int v = s[i] < 0 ? -s[i] : s[i];

		if (v > 32767)
			v = 32767;
		if (v > m->cur)
			m->cur = v;
	}
}

static int meter_read(meter_t *m)
{
	meter_roll(m, now_ms());
	return m->cur > m->prev ? m->cur : m->prev;
}

/* s16le bytes to samples; n samples */
static void pcm_decode(const uint8_t *b, int16_t *s, int n)
{
	int i;

	for (i = 0; i < n; i++) {
		int v = b[2 * i] | b[2 * i + 1] << 8;

		s[i] = (int16_t) (v >= 32768 ? v - 65536 : v);
	}
}

static node_t *node_find(audio_t *a, jint id)
{
	int i;

	for (i = 0; i < MAX_NODES; i++)
		if (a->nodes[i] != NULL && a->nodes[i]->id == id)
			return a->nodes[i];
	return NULL;
}

/* The speaker: every 50 ms, the saturating sum of 50 ms from every node. */
static void *playback_loop(void *arg)
{
	audio_t *a = arg;
	struct timespec next;
	int32_t mix[CHUNK_SAMPLES];
	uint8_t out[CHUNK_BYTES];
	int i, k, any, stop;

	clock_gettime(CLOCK_MONOTONIC, &next);
	for (;;) {
		next.tv_nsec += CHUNK_MS * 1000000L;
		if (next.tv_nsec >= 1000000000L) {
			next.tv_nsec -= 1000000000L;
			next.tv_sec++;
		}
		while (clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL) != 0)
			;

		memset(mix, 0, sizeof mix);
		any = 0;
		pthread_mutex_lock(&lock);
		stop = a->stop;
		for (k = 0; k < MAX_NODES && !stop; k++) {
			node_t *n = a->nodes[k];

			for (i = 0; n != NULL && i < CHUNK_SAMPLES && n->count > 0; i++) {
				mix[i] += n->buf[n->head];
				n->head = (n->head + 1) % NODE_SAMPLES;
				n->count--;
				any = 1;
			}
		}
		pthread_mutex_unlock(&lock);
		if (stop)
			break;

		if (any && a->playback != NULL) {
			for (i = 0; i < CHUNK_SAMPLES; i++) {
				int32_t v = mix[i] > 32767 ? 32767 : mix[i] < -32768 ? -32768 : mix[i];

				out[2 * i] = (uint8_t) (v & 0xFF);
				out[2 * i + 1] = (uint8_t) ((v >> 8) & 0xFF);
			}
			fwrite(out, 1, CHUNK_BYTES, a->playback);
			fflush(a->playback);
		}
	}
	return NULL;
}

static FILE *open_env_file(const char *name, const char *mode)
{
	const char *path = getenv(name);

	return path != NULL && path[0] != '\0' ? fopen(path, mode) : NULL;
}

static void audio_free(audio_t *a)
{
	int i;

	for (i = 0; i < MAX_NODES; i++)
		free(a->nodes[i]);
	if (a->capture != NULL)
		fclose(a->capture);
	if (a->playback != NULL)
		fclose(a->playback);
	free(a);
}

/* device is the device number; there is one capture and one playback here. */
JNIEXPORT jint JNICALL Java_com_norvira_AudioStream_Create(JNIEnv *env, jobject thiz, jint device)
{
	audio_t *a = calloc(1, sizeof *a);
	jint h;

	if (a == NULL)
		return -1;
	a->capture = open_env_file("MS2_CAPTURE_FILE", "rb");
	a->playback = open_env_file("MS2_PLAYBACK_FILE", "ab");

	pthread_mutex_lock(&lock);
	h = handle_put(KIND_AUDIO, a);
	pthread_mutex_unlock(&lock);
	if (h == 0) {
		audio_free(a);
		return -1;
	}
	if (pthread_create(&a->thread, NULL, playback_loop, a) != 0) {
		pthread_mutex_lock(&lock);
		handle_take(KIND_AUDIO, h);
		pthread_mutex_unlock(&lock);
		audio_free(a);
		return -1;
	}
	return h;
}

JNIEXPORT void JNICALL Java_com_norvira_AudioStream_Destroy(JNIEnv *env, jobject thiz, jint handle)
{
	audio_t *a;

	pthread_mutex_lock(&lock);
	a = handle_take(KIND_AUDIO, handle);
	if (a != NULL)
		a->stop = 1;
	pthread_mutex_unlock(&lock);
	if (a != NULL) {
		pthread_join(a->thread, NULL);
		audio_free(a);
	}
}

/* Returns the new node's id (1 and up), or -1. */
JNIEXPORT jint JNICALL Java_com_norvira_AudioStream_AddNode(JNIEnv *env, jobject thiz, jint handle)
{
	audio_t *a;
	jint id = -1;
	int i;

	pthread_mutex_lock(&lock);
	a = handle_get(KIND_AUDIO, handle);
	for (i = 0; a != NULL && i < MAX_NODES; i++) {
		if (a->nodes[i] == NULL) {
			a->nodes[i] = calloc(1, sizeof(node_t));
			if (a->nodes[i] != NULL) {
				id = a->nodes[i]->id = ++a->next_id;
			}
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	return id;
}

JNIEXPORT void JNICALL Java_com_norvira_AudioStream_RemoveNode(JNIEnv *env, jobject thiz,
		jint handle, jint streamid)
{
	audio_t *a;
	int i;

	pthread_mutex_lock(&lock);
	a = handle_get(KIND_AUDIO, handle);
	for (i = 0; a != NULL && i < MAX_NODES; i++) {
		if (a->nodes[i] != NULL && a->nodes[i]->id == streamid) {
			free(a->nodes[i]);
			a->nodes[i] = NULL;
		}
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_norvira_AudioStream_GetLocalMax(JNIEnv *env, jobject thiz,
		jint handle)
{
	audio_t *a;
	jint v = 0;

	pthread_mutex_lock(&lock);
	a = handle_get(KIND_AUDIO, handle);
	if (a != NULL)
		v = meter_read(&a->capture_peak);
	pthread_mutex_unlock(&lock);
	return v;
}

JNIEXPORT jint JNICALL Java_com_norvira_AudioStream_GetMax(JNIEnv *env, jobject thiz, jint handle,
		jint id)
{
	audio_t *a;
	node_t *n;
	jint v = 0;

	pthread_mutex_lock(&lock);
	a = handle_get(KIND_AUDIO, handle);
	n = a == NULL ? NULL : node_find(a, id);
	if (n != NULL)
		v = meter_read(&n->peak);
	pthread_mutex_unlock(&lock);
	return v;
}

/* Appends len bytes of s16le PCM to the node; when a second is buffered the oldest is dropped. */
JNIEXPORT void JNICALL Java_com_norvira_AudioStream_WriteData(JNIEnv *env, jobject thiz,
		jint handle, jint id, jbyteArray data, jint len)
{
	uint8_t bytes[CHUNK_BYTES];
	int16_t samples[CHUNK_SAMPLES];
	audio_t *a;
	node_t *n;
	jint pos, i;

	if (data == NULL || len <= 0)
		return;
	if (len > (*env)->GetArrayLength(env, data))
		len = (*env)->GetArrayLength(env, data);

	pthread_mutex_lock(&lock);
	a = handle_get(KIND_AUDIO, handle);
	n = a == NULL ? NULL : node_find(a, id);
	for (pos = 0; n != NULL && pos + 1 < len; pos += CHUNK_BYTES) {
		jint count = (len - pos < CHUNK_BYTES ? len - pos : CHUNK_BYTES) / 2;

		(*env)->GetByteArrayRegion(env, data, pos, count * 2, (jbyte *) bytes);
		pcm_decode(bytes, samples, count);
		meter_add(&n->peak, samples, count);
		for (i = 0; i < count; i++) {
			if (n->count == NODE_SAMPLES) {
				n->head = (n->head + 1) % NODE_SAMPLES;
				n->count--;
			}
			n->buf[(n->head + n->count) % NODE_SAMPLES] = samples[i];
			n->count++;
		}
	}
	pthread_mutex_unlock(&lock);
}

/* Reads the next 50 ms of capture, starting the file again at its end. 0 when it is empty. */
static int capture_read(audio_t *a, uint8_t *chunk)
{
	size_t got = 0;
	int rewound = 0;

	while (got < CHUNK_BYTES) {
		size_t n = fread(chunk + got, 1, CHUNK_BYTES - got, a->capture);

		if (n > 0) {
			got += n;
			rewound = 0;
		} else if (rewound) {
			return 0;
		} else {
			rewind(a->capture);
			rewound = 1;
		}
	}
	return 1;
}

/* Hands out one 1600-byte chunk of capture per 50 ms of real time, counted from the first call. */
JNIEXPORT jint JNICALL Java_com_norvira_AudioStream_GetData(JNIEnv *env, jobject thiz, jint handle,
		jbyteArray output)
{
	uint8_t chunk[CHUNK_BYTES];
	int16_t samples[CHUNK_SAMPLES];
	long long now = now_ms();
	audio_t *a;
	jint result = 0;

	if (output == NULL || (*env)->GetArrayLength(env, output) < CHUNK_BYTES)
		return 0;

	pthread_mutex_lock(&lock);
	a = handle_get(KIND_AUDIO, handle);
	if (a != NULL && a->capture != NULL) {
		if (a->capture_due == 0)
			a->capture_due = now + CHUNK_MS;
		if (now >= a->capture_due) {
			if (capture_read(a, chunk)) {
				a->capture_due += CHUNK_MS;
				pcm_decode(chunk, samples, CHUNK_SAMPLES);
				meter_add(&a->capture_peak, samples, CHUNK_SAMPLES);
				result = CHUNK_BYTES;
			} else {
				fclose(a->capture);
				a->capture = NULL;
			}
		}
	}
	pthread_mutex_unlock(&lock);

	if (result > 0)
		(*env)->SetByteArrayRegion(env, output, 0, result, (jbyte *) chunk);
	return result;
}
