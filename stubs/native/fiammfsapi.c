/*
 * Stand-in for FIAMMFSAPI, the antenna's native protocol library, which can't be had here.
 * It implements the natives that com.quaritor.smartantenna.domain.Antenna calls, over a
 * framing and command set of its own, spoken by the antenna stand-in (stubs/java).
 *
 * Framing (SLIP): each frame is END payload END, with END (0xC0) inside the payload sent as
 * ESC 0xDC and ESC (0xDB) as ESC 0xDD. The payload is a command byte and its arguments;
 * integers are 4 bytes big-endian, texts are UTF-8 ended by a 0 byte.
 *
 * App to antenna:
 *   0x01 init system            0x02 radio power on         0x03 set volume (int)
 *   0x04 init radio             0x05 DAB scan (int area)    0x06 service list (int item)
 *   0x07 resume radio           0x08 stop radio             0x09 select station (int key)
 *   0x0A ask SNR                0x0B ask PTY                0x0C ask DLS
 *   0x0D ask frequency (int key)                            0x0E stop DLS
 * Antenna to app:
 *   0x84 radio started (int status)               -> releaseRadioStart
 *   0x85 frequency scanned (text)                 -> scanProgressDialogHandler(1, text)
 *   0x86 scan ended (text: last frequency)        -> scanProgressDialogHandler(0, text)
 *   0x87 station (int key, int index, int total, text name, text long name) -> onStationFound
 *   0x88 station list ended (int status)          -> releaseScrollListState
 *   0x8A SNR (int)                                -> setsnr
 *   0x8B PTY (text)                               -> setPtyText
 *   0x8C DLS (charset byte, text)                 -> setDlsText
 *   0x8D frequency (int)                          -> setFreqText
 * Replies 0x8A to 0x8D are the info replies that flushInfosResponseHandler drops.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#define END 0xC0
#define ESC 0xDB
#define ESC_END 0xDC
#define ESC_ESC 0xDD
#define BUFFER_SIZE 65536
#define FRAME_SIZE 1024

/* Bytes received from the antenna, not yet decoded. */
static unsigned char received[BUFFER_SIZE];
static int receivedCount;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Frames payload into out; returns the frame's length. */
static int frame(unsigned char *out, const unsigned char *payload, int length) {
    int n = 0;
    out[n++] = END;
    for (int i = 0; i < length; i++) {
        if (payload[i] == END) { out[n++] = ESC; out[n++] = ESC_END; }
        else if (payload[i] == ESC) { out[n++] = ESC; out[n++] = ESC_ESC; }
        else out[n++] = payload[i];
    }
    out[n++] = END;
    return n;
}

static void send(JNIEnv *env, jobject antenna, const unsigned char *payload, int length) {
    unsigned char framed[2 * FRAME_SIZE + 2];
    int n = frame(framed, payload, length);
    jbyteArray message = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, message, 0, n, (const jbyte *) framed);
    jmethodID sendMessage = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, antenna), "sendMessage", "([B)V");
    (*env)->CallVoidMethod(env, antenna, sendMessage, message);
    (*env)->DeleteLocalRef(env, message);
}

static void command(JNIEnv *env, jobject antenna, unsigned char code) {
    send(env, antenna, &code, 1);
}

static void commandWithInt(JNIEnv *env, jobject antenna, unsigned char code, jint value) {
    unsigned char payload[5] = {code, (unsigned char) (value >> 24), (unsigned char) (value >> 16),
                                (unsigned char) (value >> 8), (unsigned char) value};
    send(env, antenna, payload, 5);
}

/* Decodes the first whole frame of the buffer into frame and drops its bytes; returns its
 * length, 0 for an empty frame, -1 when no whole frame is there. Call with the lock held. */
static int takeFrame(unsigned char *payload) {
    int start = 0;
    while (start < receivedCount && received[start] != END)
        start++;
    int stop = start + 1;
    while (stop < receivedCount && received[stop] != END)
        stop++;
    if (stop >= receivedCount) {
        /* Bytes before the first END belong to no frame. */
        memmove(received, received + start, receivedCount - start);
        receivedCount -= start;
        return -1;
    }
    int length = 0;
    for (int i = start + 1; i < stop && length < FRAME_SIZE; i++) {
        unsigned char b = received[i];
        if (b == ESC && i + 1 < stop) {
            b = received[++i] == ESC_END ? END : ESC;
        }
        payload[length++] = b;
    }
    /* The closing END may open the next frame. */
    memmove(received, received + stop, receivedCount - stop);
    receivedCount -= stop;
    return length;
}

static int isInfoReply(const unsigned char *reply, int length) {
    return length > 0 && reply[0] >= 0x8A && reply[0] <= 0x8D;
}

static jint readInt(const unsigned char *data) {
    return (jint) (((unsigned) data[0] << 24) | ((unsigned) data[1] << 16) | ((unsigned) data[2] << 8) | data[3]);
}

/* The length of the 0-ended text at data, or -1 when it has no end within length. */
static int textLength(const unsigned char *data, int length) {
    for (int i = 0; i < length; i++)
        if (data[i] == 0)
            return i;
    return -1;
}

static void callWithInt(JNIEnv *env, jobject antenna, const char *name, jint value) {
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, antenna), name, "(I)V");
    (*env)->CallVoidMethod(env, antenna, method, value);
}

static void dispatch(JNIEnv *env, jobject antenna, const unsigned char *reply, int length) {
    jclass type = (*env)->GetObjectClass(env, antenna);
    const unsigned char *data = reply + 1;
    int size = length - 1;
    switch (reply[0]) {
    case 0x84:
        if (size >= 4) callWithInt(env, antenna, "releaseRadioStart", readInt(data));
        break;
    case 0x85:
    case 0x86:
        if (textLength(data, size) >= 0) {
            jmethodID method = (*env)->GetMethodID(env, type, "scanProgressDialogHandler", "(ILjava/lang/String;)V");
            jstring text = (*env)->NewStringUTF(env, (const char *) data);
            (*env)->CallVoidMethod(env, antenna, method, reply[0] == 0x85 ? 1 : 0, text);
        }
        break;
    case 0x87: {
        if (size < 12) break;
        int nameLength = textLength(data + 12, size - 12);
        if (nameLength < 0 || textLength(data + 13 + nameLength, size - 13 - nameLength) < 0) break;
        jmethodID method = (*env)->GetMethodID(env, type, "onStationFound", "(IIILjava/lang/String;Ljava/lang/String;)I");
        jstring name = (*env)->NewStringUTF(env, (const char *) data + 12);
        jstring longName = (*env)->NewStringUTF(env, (const char *) data + 13 + nameLength);
        (*env)->CallIntMethod(env, antenna, method, readInt(data), readInt(data + 4), readInt(data + 8), name, longName);
        break;
    }
    case 0x88:
        if (size >= 4) callWithInt(env, antenna, "releaseScrollListState", readInt(data));
        break;
    case 0x8A:
        if (size >= 4) callWithInt(env, antenna, "setsnr", readInt(data));
        break;
    case 0x8B:
        if (textLength(data, size) >= 0) {
            jmethodID method = (*env)->GetMethodID(env, type, "setPtyText", "(Ljava/lang/String;)V");
            (*env)->CallVoidMethod(env, antenna, method, (*env)->NewStringUTF(env, (const char *) data));
        }
        break;
    case 0x8C: {
        int dlsLength = size >= 1 ? textLength(data + 1, size - 1) : -1;
        if (dlsLength < 0) break;
        jmethodID method = (*env)->GetMethodID(env, type, "setDlsText", "([BB)V");
        jbyteArray text = (*env)->NewByteArray(env, dlsLength);
        (*env)->SetByteArrayRegion(env, text, 0, dlsLength, (const jbyte *) data + 1);
        (*env)->CallVoidMethod(env, antenna, method, text, (jbyte) data[0]);
        break;
    }
    case 0x8D:
        if (size >= 4) callWithInt(env, antenna, "setFreqText", readInt(data));
        break;
    }
}

JNIEXPORT void JNICALL Java_com_quaritor_smartantenna_domain_Antenna_fillBuffer(JNIEnv *env, jobject antenna, jint value) {
    pthread_mutex_lock(&lock);
    if (receivedCount < BUFFER_SIZE)
        received[receivedCount++] = (unsigned char) value;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_quaritor_smartantenna_domain_Antenna_slipReceiverTask(JNIEnv *env, jobject antenna) {
    unsigned char reply[FRAME_SIZE];
    while (1) {
        pthread_mutex_lock(&lock);
        int length = takeFrame(reply);
        pthread_mutex_unlock(&lock);
        if (length < 0)
            return;
        /* Callbacks run outside the lock: they may lead to more commands. */
        if (length > 0 && (*env)->PushLocalFrame(env, 16) == 0) {
            dispatch(env, antenna, reply, length);
            (*env)->PopLocalFrame(env, NULL);
            /* An exception in the app's callback ends the task: its Java caller gets it. */
            if ((*env)->ExceptionCheck(env))
                return;
        }
    }
}

JNIEXPORT void JNICALL Java_com_quaritor_smartantenna_domain_Antenna_flushInfosResponseHandler(JNIEnv *env, jobject antenna) {
    static unsigned char kept[2 * BUFFER_SIZE];
    unsigned char reply[FRAME_SIZE];
    int keptCount = 0;
    pthread_mutex_lock(&lock);
    int length;
    while ((length = takeFrame(reply)) >= 0) {
        /* Other replies are put back, framed again. */
        if (length > 0 && !isInfoReply(reply, length))
            keptCount += frame(kept + keptCount, reply, length);
    }
    /* What is left is a frame still arriving. */
    if (keptCount + receivedCount <= BUFFER_SIZE) {
        memmove(received + keptCount, received, receivedCount);
        memcpy(received, kept, keptCount);
        receivedCount += keptCount;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_quaritor_smartantenna_domain_Antenna_initSystem(JNIEnv *env, jobject antenna) { command(env, antenna, 0x01); }
JNIEXPORT void JNICALL Java_com_quaritor_smartantenna_domain_Antenna_RadioPOn(JNIEnv *env, jobject antenna) { command(env, antenna, 0x02); }
JNIEXPORT void JNICALL Java_com_quaritor_smartantenna_domain_Antenna_setVolume(JNIEnv *env, jobject antenna, jint volume) { commandWithInt(env, antenna, 0x03, volume); }
JNIEXPORT void JNICALL Java_com_quaritor_smartantenna_domain_Antenna_initRadio(JNIEnv *env, jobject antenna) { command(env, antenna, 0x04); }

JNIEXPORT jint JNICALL Java_com_quaritor_smartantenna_domain_Antenna_DabScan(JNIEnv *env, jobject antenna, jint area) {
    commandWithInt(env, antenna, 0x05, area);
    return 0;
}

JNIEXPORT void JNICALL Java_com_quaritor_smartantenna_domain_Antenna_serviceList(JNIEnv *env, jobject antenna, jint item) { commandWithInt(env, antenna, 0x06, item); }
JNIEXPORT void JNICALL Java_com_quaritor_smartantenna_domain_Antenna_resumeRadio(JNIEnv *env, jobject antenna) { command(env, antenna, 0x07); }

JNIEXPORT jchar JNICALL Java_com_quaritor_smartantenna_domain_Antenna_stopRadio(JNIEnv *env, jobject antenna) {
    command(env, antenna, 0x08);
    return 0;
}

JNIEXPORT void JNICALL Java_com_quaritor_smartantenna_domain_Antenna_setSelectedStation(JNIEnv *env, jobject antenna, jint key) { commandWithInt(env, antenna, 0x09, key); }
JNIEXPORT void JNICALL Java_com_quaritor_smartantenna_domain_Antenna_startsnr(JNIEnv *env, jobject antenna) { command(env, antenna, 0x0A); }
JNIEXPORT void JNICALL Java_com_quaritor_smartantenna_domain_Antenna_startPty(JNIEnv *env, jobject antenna) { command(env, antenna, 0x0B); }
JNIEXPORT void JNICALL Java_com_quaritor_smartantenna_domain_Antenna_startDls(JNIEnv *env, jobject antenna) { command(env, antenna, 0x0C); }
JNIEXPORT void JNICALL Java_com_quaritor_smartantenna_domain_Antenna_startFreqSearch(JNIEnv *env, jobject antenna, jint key) { commandWithInt(env, antenna, 0x0D, key); }
JNIEXPORT void JNICALL Java_com_quaritor_smartantenna_domain_Antenna_stopDls(JNIEnv *env, jobject antenna) { command(env, antenna, 0x0E); }
