/*
 * Receives each chunk of simultaneous-interpretation audio with its reason, qid and index. When
 * the interpretation config asks for saved output and TalreTecSdk.outputPcmPath is set, the chunk
 * is appended to that file, creating the file and its parent folders first if needed. The bridge
 * plugin may then play the chunk, and it always receives it as an onSimultaneousAudioData event.
 * File errors are printed or logged, never thrown, so the event goes out whether or not the save
 * worked.
 */
package app.talretec;

import android.util.Log;
import app.audio.external.ExternalAudioBridge;
import app.audio.external.SimultaneousCallback;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;

public final class SimultaneousAudioHandler implements Function4<Object, Object, Object, Object, Unit> {
    /**
     * Interpretation config whose saveOutput flag turns on the file append.
     */
    public final InterpretationConfig $this_apply;
    public final SimultaneousCallback $callback;

    public SimultaneousAudioHandler(InterpretationConfig simultaneousConfig, SimultaneousCallback simultaneousCallback) {
        this.$this_apply = simultaneousConfig;
        this.$callback = simultaneousCallback;
    }

    @Override
    public final Unit invoke(Object obj, Object obj2, Object obj3, Object obj4) {
        byte[] bArr2 = (byte[]) obj;
        String str3 = (String) obj2;
        String str4 = (String) obj3;
        Integer num = (Integer) obj4;
        // These checks throw before any file or event work when bytes, reason or qid is null. The
        // index is not checked and may reach the event as null.
        Intrinsics.checkNotNullParameter(bArr2, "bytes");
        Intrinsics.checkNotNullParameter(str3, "reason");
        Intrinsics.checkNotNullParameter(str4, "qid");
        // 开启后把音频数据追加写入本地文件
        if (this.$this_apply.saveOutput) {
            String outPath = TalreTecSdk.outputPcmPath;
            if (outPath != null && outPath.length() != 0) {
                String path = TalreTecSdk.outputPcmPath;
                int bufferSize = 524288;
                File file = null;
                // A File is made only when the path has at least one non-whitespace character. For
                // example, "   " passes the non-empty test above but leaves file null, so the
                // create step fails and only logs.
                if (path != null) {
                    int length = path.length();
                    for (int i = 0; i < length; i++) {
                        if (!Character.isWhitespace(path.charAt(i))) {
                            file = new File(path);
                            break;
                        }
                    }
                }
                InputStream byteArrayInputStream = new ByteArrayInputStream(bArr2);
                int bufferSize2 = 524288;
                boolean fileReady;
                if (file != null) {
                    // An existing path must be a regular file. Otherwise the parent folder must
                    // already be a directory, or be created with mkdirs, before createNewFile is
                    // tried.
                    if (file.exists()) {
                        fileReady = file.isFile();
                    } else {
                        File parentFile = file.getParentFile();
                        if (parentFile != null
                                && (parentFile.exists() ? parentFile.isDirectory() : parentFile.mkdirs())) {
                            try {
                                fileReady = file.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                                fileReady = false;
                            }
                        } else {
                            fileReady = false;
                        }
                    }
                } else {
                    fileReady = false;
                }
                if (!fileReady) {
                    Log.e("FileIOUtils", "create file <" + file + "> failed.");
                } else {
                    OutputStream fileOutputStream = null;
                    try {
                        // Opening in append mode keeps earlier chunks, so the file grows across
                        // calls. The copy loop moves the chunk in pieces of up to 524288 bytes.
                        fileOutputStream = new BufferedOutputStream(new FileOutputStream(file, true), 524288);
                        byte[] bArr4 = new byte[524288];
                        while (true) {
                            int read = byteArrayInputStream.read(bArr4);
                            if (read == -1) {
                                break;
                            }
                            fileOutputStream.write(bArr4, 0, read);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Both streams are closed in finally, so a failed write still releases the
                        // file handle.
                        try {
                            byteArrayInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (fileOutputStream != null) {
                            try {
                                fileOutputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        ExternalAudioBridge plugin = this.$callback.plugin;
        // Local playback depends on the plugin's playSimultaneousAudio flag, while the event below
        // is sent either way.
        if (plugin.playSimultaneousAudio) {
            ExternalAudioBridge.handleAudioChunk(plugin, bArr2);
        }
        plugin.emitEvent(MapsKt.mapOf(
                new Pair("bytes", bArr2),
                new Pair("reason", str3),
                new Pair("qid", str4),
                new Pair("index", num)), "onSimultaneousAudioData");
        return Unit.INSTANCE;
    }
}
