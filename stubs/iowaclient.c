/*
 * Stand-in for the native IOWA client library (libiowaclient), whose maker's build can't be had
 * here. It is not the real device-management client: it keeps the values that Java hands it,
 * answers register/unregister/stop at once, and exchanges plain text over the SMS connections
 * that Java opens for it. Every native method prints one line naming the call and its values,
 * so a run shows what reached the client.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int connection;    /* SMS connection the client reads, -1 while none */
    float temperature, illuminance, pressure, accelerometer[3];
    int batteryLevel, batteryStatus, flash, firmwareState;
    char latitude[32], longitude[32];
} client_t;

#define CLIENT(data) ((client_t *)(intptr_t)(data))

static void say(const char *format, ...) __attribute__((format(printf, 1, 2)));

static void say(const char *format, ...)
{
    va_list args;
    va_start(args, format);
    printf("iowaclient ");
    vprintf(format, args);
    printf("\n");
    fflush(stdout);
    va_end(args);
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

static void callVoid(JNIEnv *env, jobject obj, const char *name)
{
    (*env)->CallVoidMethod(env, obj, method(env, obj, name, "()V"));
}

static int callInt(JNIEnv *env, jobject obj, const char *name, const char *sig, jint arg)
{
    return (*env)->CallIntMethod(env, obj, method(env, obj, name, sig), arg);
}

/* Hands the client's handle (0 once stopped) to Java. */
static void setIowaData(JNIEnv *env, jobject iowa, client_t *client)
{
    (*env)->CallVoidMethod(env, iowa, method(env, iowa, "jniSetIowaData", "(J)V"), (jlong)(intptr_t)client);
}

static int has(JNIEnv *env, jobject obj, const char *name)
{
    return (*env)->CallBooleanMethod(env, obj, method(env, obj, name, "()Z"));
}

/* Length of the host or number after a known scheme, or -1 when the scheme is unknown. */
static int addressLength(const char *uri)
{
    static const char *schemes[] = { "coap://", "coaps://", "coap+sms://" };
    for (size_t i = 0; i < sizeof schemes / sizeof *schemes; i++) {
        size_t n = strlen(schemes[i]);
        if (strncmp(uri, schemes[i], n) == 0)
            return (int)strcspn(uri + n, ":/");
    }
    return -1;
}

JNIEXPORT jint JNICALL Java_com_pririza_client_Iowa_init(JNIEnv *env, jobject thiz)
{
    client_t *client = calloc(1, sizeof *client);
    client->connection = -1;
    say("init");
    setIowaData(env, thiz, client);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pririza_client_Iowa_register(JNIEnv *env, jobject thiz, jstring serverUri, jlong data, jboolean sms)
{
    const char *uri = (*env)->GetStringUTFChars(env, serverUri, NULL);
    int length = addressLength(uri);
    int smsServer = strncmp(uri, "coap+sms://", 11) == 0;
    say("register %s sms=%d", uri, sms);
    (*env)->ReleaseStringUTFChars(env, serverUri, uri);
    if (data == 0)
        return 1;
    if (length <= 0)
        return 2;

    callVoid(env, thiz, "jniSetRegRegistering");
    if (smsServer) {
        client_t *client = CLIENT(data);
        char text[256];
        jstring name = (*env)->CallObjectMethod(env, thiz, method(env, thiz, "jniGetName", "()Ljava/lang/String;"));
        const char *ep = name ? (*env)->GetStringUTFChars(env, name, NULL) : "";
        snprintf(text, sizeof text, "reg ep=%s objects=device%s%s%s%s%s%s%s%s", ep,
                 has(env, thiz, "jniHasLock") ? ",lock" : "",
                 has(env, thiz, "jniHasFlash") ? ",flash" : "",
                 has(env, thiz, "jniHasLocation") ? ",location" : "",
                 has(env, thiz, "jniHasAccelerometer") ? ",accelerometer" : "",
                 has(env, thiz, "jniHasPressure") ? ",pressure" : "",
                 has(env, thiz, "jniHasTemperature") ? ",temperature" : "",
                 has(env, thiz, "jniHasIlluminance") ? ",illuminance" : "",
                 has(env, thiz, "jniHasDistance") ? ",distance" : "");
        if (name)
            (*env)->ReleaseStringUTFChars(env, name, ep);

        jsize textLength = (jsize)strlen(text);
        client->connection = (*env)->CallIntMethod(env, thiz, method(env, thiz, "jniConnectionOpen", "()I"));
        jbyteArray bytes = (*env)->NewByteArray(env, textLength);
        (*env)->SetByteArrayRegion(env, bytes, 0, textLength, (const jbyte *)text);
        (*env)->CallIntMethod(env, thiz, method(env, thiz, "jniConnectionSend", "(I[BI)I"),
                              client->connection, bytes, textLength);
        say("sent \"%s\" on connection %d", text, client->connection);
    }
    callVoid(env, thiz, "jniSetRegRegistered");
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pririza_client_Iowa_unregister(JNIEnv *env, jobject thiz, jlong data)
{
    say("unregister");
    return 0;
}

JNIEXPORT void JNICALL Java_com_pririza_client_Iowa_stop(JNIEnv *env, jobject thiz, jlong data)
{
    say("stop");
    free(CLIENT(data));
    setIowaData(env, thiz, NULL);
}

JNIEXPORT void JNICALL Java_com_pririza_client_Iowa_newIncomingConnection(JNIEnv *env, jobject thiz, jlong data, jint id)
{
    say("newIncomingConnection %d", id);
    CLIENT(data)->connection = id;
}

JNIEXPORT void JNICALL Java_com_pririza_client_Iowa_newSMSReceive(JNIEnv *env, jobject thiz, jlong data)
{
    client_t *client = CLIENT(data);
    int read = 0;
    say("newSMSReceive on connection %d", client->connection);
    while (client->connection >= 0 && callInt(env, thiz, "jniConnectionSelect", "(I)I", client->connection) > 0) {
        int length = callInt(env, thiz, "jniConnectionReceiveLen", "(I)I", client->connection);
        jbyteArray bytes = (*env)->CallObjectMethod(env, thiz, method(env, thiz, "jniConnectionReceive", "(I)[B"), client->connection);
        char text[1024] = "";
        if (bytes)
            (*env)->GetByteArrayRegion(env, bytes, 0, length < (int)sizeof text - 1 ? length : (int)sizeof text - 1, (jbyte *)text);
        say("received %d bytes \"%s\"", length, text);
        read++;
    }
    if (read > 0) {
        callVoid(env, thiz, "jniSetRegUpdating");
        callVoid(env, thiz, "jniSetRegRegistered");
    }
}

JNIEXPORT jint JNICALL Java_com_pririza_client_sensor_BodySensor_setValueTemperature(JNIEnv *env, jobject thiz, jfloat value, jlong data)
{
    say("setValueTemperature %.2f", value);
    CLIENT(data)->temperature = value;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pririza_client_sensor_BodySensor_setValueIlluminance(JNIEnv *env, jobject thiz, jfloat value, jlong data)
{
    say("setValueIlluminance %.2f", value);
    CLIENT(data)->illuminance = value;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pririza_client_sensor_BodySensor_setValuePressure(JNIEnv *env, jobject thiz, jfloat value, jlong data)
{
    say("setValuePressure %.2f", value);
    CLIENT(data)->pressure = value;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pririza_client_sensor_Accelerometer_setValueAccelerometer(JNIEnv *env, jobject thiz, jfloat x, jfloat y, jfloat z, jlong data)
{
    client_t *client = CLIENT(data);
    say("setValueAccelerometer %.2f %.2f %.2f", x, y, z);
    client->accelerometer[0] = x;
    client->accelerometer[1] = y;
    client->accelerometer[2] = z;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pririza_client_sensor_Device_setBatteryLevel(JNIEnv *env, jobject thiz, jint level, jint status, jlong data)
{
    say("setBatteryLevel %d status=%d", level, status);
    CLIENT(data)->batteryLevel = level;
    CLIENT(data)->batteryStatus = status;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pririza_client_sensor_Flash_setValueFlash(JNIEnv *env, jobject thiz, jboolean value, jlong data)
{
    say("setValueFlash %d", value);
    CLIENT(data)->flash = value;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pririza_client_sensor_Location_setValueLocation(JNIEnv *env, jobject thiz, jstring latitude, jstring longitude, jlong data)
{
    client_t *client = CLIENT(data);
    const char *lat = (*env)->GetStringUTFChars(env, latitude, NULL);
    const char *lon = (*env)->GetStringUTFChars(env, longitude, NULL);
    say("setValueLocation %s %s", lat, lon);
    snprintf(client->latitude, sizeof client->latitude, "%s", lat);
    snprintf(client->longitude, sizeof client->longitude, "%s", lon);
    (*env)->ReleaseStringUTFChars(env, latitude, lat);
    (*env)->ReleaseStringUTFChars(env, longitude, lon);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_pririza_client_sensor_FirmwareUpdate_setFirmwareUpdateState(JNIEnv *env, jobject thiz, jint state, jlong data)
{
    say("setFirmwareUpdateState %d", state);
    CLIENT(data)->firmwareState = state;
    return 0;
}
