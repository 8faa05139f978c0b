// nova-whisper: the JNI side of com.ralledor.studio.Speech, on whisper.cpp's C API (whisper.h).
// build.sh compiles it together with whisper.cpp into libnova-whisper.so.
#include <jni.h>

#include <atomic>
#include <cstdint>
#include <cstring>
#include <string>

#include "whisper.h"

// Set by Speech.cancel(), cleared by Speech.resetCancel(); whisper polls it while it computes.
static std::atomic<bool> cancelled(false);

static bool abort_cb(void *) { return cancelled.load(); }

static bool encoder_begin_cb(whisper_context *, whisper_state *, void *) { return !cancelled.load(); }

// One column of a row: tabs, carriage returns and newlines would break ClipLogic.whisper's rows.
static std::string column(const std::string &s) {
    std::string out;
    for (char ch : s) out += (ch == '\t' || ch == '\n' || ch == '\r') ? ' ' : ch;
    size_t a = out.find_first_not_of(' '), b = out.find_last_not_of(' ');
    return a == std::string::npos ? std::string() : out.substr(a, b - a + 1);
}

static void row(std::string &out, char kind, int64_t t0, int64_t t1, const std::string &text) {
    // whisper counts time in 10 ms steps.
    out += kind;
    out += '\t' + std::to_string(t0 * 10) + '\t' + std::to_string(t1 * 10) + '\t' + column(text) + '\n';
}

static void throwNew(JNIEnv *env, const char *cls, const char *message) {
    jclass c = env->FindClass(cls);
    if (c) env->ThrowNew(c, message);
}

// Whisper's text is UTF-8 (a token may hold part of a character); Java decodes it as such.
static jstring utf8(JNIEnv *env, const std::string &s) {
    jbyteArray bytes = env->NewByteArray((jsize) s.size());
    if (!bytes) return nullptr;
    env->SetByteArrayRegion(bytes, 0, (jsize) s.size(), (const jbyte *) s.data());
    jclass string = env->FindClass("java/lang/String");
    jmethodID init = env->GetMethodID(string, "<init>", "([BLjava/lang/String;)V");
    return (jstring) env->NewObject(string, init, bytes, env->NewStringUTF("UTF-8"));
}

extern "C" {

JNIEXPORT jlong JNICALL Java_com_ralledor_studio_Speech_open(JNIEnv *env, jclass, jstring model) {
    if (!model) return 0;
    const char *path = env->GetStringUTFChars(model, nullptr);
    if (!path) return 0;
    whisper_context *ctx = nullptr;
    try {
        whisper_context_params params = whisper_context_default_params();
        params.use_gpu = false;
        // A file that is not a whisper model gives nullptr here, so the handle is 0. A file that holds
        // only the model's magic number can still give a handle (an empty model): transcribe on it fails.
        ctx = whisper_init_from_file_with_params(path, params);
    } catch (...) {
        ctx = nullptr;
    }
    env->ReleaseStringUTFChars(model, path);
    return (jlong) (intptr_t) ctx;
}

JNIEXPORT jstring JNICALL Java_com_ralledor_studio_Speech_transcribe(JNIEnv *env, jclass, jlong handle,
                                                                     jfloatArray audio, jint frames,
                                                                     jstring language) {
    whisper_context *ctx = (whisper_context *) (intptr_t) handle;
    if (!ctx || !audio) {
        throwNew(env, "java/lang/IllegalStateException", "Speech model is not open");
        return nullptr;
    }
    jsize n = env->GetArrayLength(audio);
    if (frames < n) n = frames;
    // whisper.cpp makes no mel frame from 40 samples (2.5 ms) or fewer and then fails: so short a piece is silence.
    if (n <= 40) return env->NewStringUTF("");

    whisper_full_params params = whisper_full_default_params(WHISPER_SAMPLING_GREEDY);
    params.print_progress = false;
    params.print_realtime = false;
    params.print_timestamps = false;
    params.print_special = false;
    params.token_timestamps = true;
    params.abort_callback = abort_cb;
    params.encoder_begin_callback = encoder_begin_cb;
    // "auto" (or no language) lets the model detect the language.
    const char *lang = language ? env->GetStringUTFChars(language, nullptr) : nullptr;
    params.language = lang && *lang ? lang : "auto";

    jfloat *samples = env->GetFloatArrayElements(audio, nullptr);
    if (!samples) {  // OutOfMemoryError is pending
        if (lang) env->ReleaseStringUTFChars(language, lang);
        return nullptr;
    }
    int rc = -1;
    std::string out;
    try {
        rc = whisper_full(ctx, params, samples, n);
        if (rc == 0 && !cancelled.load()) {
            const whisper_token eot = whisper_token_eot(ctx);
            int segments = whisper_full_n_segments(ctx);
            for (int i = 0; i < segments; i++) {
                row(out, 'S', whisper_full_get_segment_t0(ctx, i), whisper_full_get_segment_t1(ctx, i),
                    whisper_full_get_segment_text(ctx, i));
                // Tokens join into words: a token that starts with a space begins a new word.
                std::string word;
                int64_t w0 = 0, w1 = 0;
                int tokens = whisper_full_n_tokens(ctx, i);
                for (int j = 0; j < tokens; j++) {
                    whisper_token_data t = whisper_full_get_token_data(ctx, i, j);
                    if (t.id >= eot) continue;  // timestamps and other special tokens
                    const char *text = whisper_full_get_token_text(ctx, i, j);
                    if (!text || !*text) continue;
                    if (text[0] == ' ' && !column(word).empty()) {
                        row(out, 'W', w0, w1, word);
                        word.clear();
                    }
                    if (column(word).empty()) w0 = t.t0;
                    word += text;
                    w1 = t.t1;
                }
                if (!column(word).empty()) row(out, 'W', w0, w1, word);
            }
        }
    } catch (...) {
        rc = -100;
    }
    env->ReleaseFloatArrayElements(audio, samples, JNI_ABORT);
    if (lang) env->ReleaseStringUTFChars(language, lang);

    if (cancelled.load()) {
        throwNew(env, "java/util/concurrent/CancellationException", "Transcription cancelled");
        return nullptr;
    }
    if (rc != 0) {
        std::string message = "Speech recognition failed (whisper error " + std::to_string(rc) + ")";
        throwNew(env, "java/lang/IllegalStateException", message.c_str());
        return nullptr;
    }
    return utf8(env, out);
}

JNIEXPORT void JNICALL Java_com_ralledor_studio_Speech_cancel(JNIEnv *, jclass) { cancelled.store(true); }

JNIEXPORT void JNICALL Java_com_ralledor_studio_Speech_resetCancel(JNIEnv *, jclass) { cancelled.store(false); }

JNIEXPORT void JNICALL Java_com_ralledor_studio_Speech_close(JNIEnv *, jclass, jlong handle) {
    if (handle) whisper_free((whisper_context *) (intptr_t) handle);
}

}
