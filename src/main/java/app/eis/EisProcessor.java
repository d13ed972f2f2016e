/*
 * Stabilizes the video track of a file and writes the result back over the original. prepare must
 * run first: it copies a license asset into the cache, sets up the native stabilizer for the frame
 * size in width and height, and picks the input file and a ".tmp" output beside it. processVideo
 * then decodes each video frame, converts it to a packed YUV byte array, runs it through nativeRun
 * and hands the result to YuvToMp4Encoder. After the video it copies the audio samples into the
 * same muxer. Finally it replaces the input with the temp file and reports through the two
 * callbacks.
 */
package app.eis;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import app.glass.sdk.EisCallback;
import com.softwinner.aweisdemo.AwEisCommonJni;
import com.softwinner.aweisdemo.AwEisImgJni;
import kotlin.ranges.RangesKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class EisProcessor {
    public final Context context;
    /**
     * Frame size handed to the native stabilizer and the encoder; copied from width and height
     * during prepare.
     */
    public int frameWidth;
    public int frameHeight;
    
    public File inputFile;
    public File outputFile;
    public MediaCodec mediaCodec;
    public MediaExtractor mediaExtractor;
    public YuvToMp4Encoder yuvToMp4Encoder;
    /**
     * Handle returned by AwEisImgJni.nativeInit and passed back on every nativeRun call for this
     * processor.
     */
    public long nativeContext;
    /**
     * Receives each stabilized frame from nativeRun before it goes to the encoder; sized as one
     * YUV 4:2:0 frame, width * height * 3 / 2 bytes.
     */
    public byte[] outputBuffer;
    /**
     * Invoked with the absolute path of the replaced input file, and only after the temp file was
     * renamed over it.
     */
    public EisCallback completionCallback;
    /**
     * Invoked once per processed frame with a percentage in 0..100, or 0 when the frame count
     * can't be estimated.
     */
    public EisCallback progressCallback;
    /**
     * Source of the frame size that prepare copies into frameWidth and frameHeight, so it must be
     * set before prepare.
     */
    public int width;
    public int height;

    public EisProcessor(Context context) {
        this.context = context;
    }

    /**
     * Must run before processVideo, which throws if inputFile or outputFile is still null. The
     * native libraries are set up before the input path is checked, so a missing input still
     * leaves nativeContext set.
     */
    public final void prepare(final String inputFilePath) throws IOException {
        File cacheDir = new File(context.getCacheDir(), "tmp");
        // The common native layer gets the cache root path, not the "tmp" subfolder made below.
        AwEisCommonJni.nativeInit(context.getCacheDir().getAbsolutePath());

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        
        File licenseFile = new File(cacheDir, "image/eis_img_license_worldchip_never.lic");
        File parent = licenseFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        
        // The license is copied from the app assets only when the cached copy is missing or empty,
        // so later runs reuse the existing file.
        if (!licenseFile.exists() || licenseFile.length() <= 0) {
            if (!licenseFile.exists()) {
                licenseFile.createNewFile();
            }
            InputStream fis = context.getAssets().open("image/eis_img_license_worldchip_never.lic");
            try {
                FileOutputStream fos = new FileOutputStream(licenseFile);
                try {
                    byte[] buffer = new byte[1024];
                    int length = 0;
                    // Copies in 1 KB chunks until read returns -1. Both streams are closed in
                    // finally blocks even if a read or write fails.
                    while ((length = fis.read(buffer)) != -1) {
                        fos.write(buffer, 0, length);
                    }
                } finally {
                    fos.close();
                }
            } finally {
                fis.close();
            }
        }

        // 初始化EIS处理
        int frameWidth = width;
        int frameHeight = height;

        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        
        String licensePath = licenseFile.getAbsolutePath();
        nativeContext = AwEisImgJni.nativeInit(108, 0.1, frameWidth, frameHeight,
                1, frameWidth, frameHeight, licensePath);
        
        Log.i("AwEisUtils", "图像防抖初始化成功，context=" + nativeContext);
        // For a 1920x1080 frame this is 1920 * 1080 * 3 / 2 = 3,110,400 bytes: a full-size Y plane
        // plus two quarter-size chroma planes.
        outputBuffer = new byte[frameWidth * frameHeight * 3 / 2];

        inputFile = new File(inputFilePath);
        if (!inputFile.exists()) {
            throw new IllegalStateException("输入文件不存在：" + inputFilePath);
        }

        // The result is written next to the input under the same name plus ".tmp". A leftover from
        // an earlier run is deleted so the new output starts empty.
        String outputPath = inputFilePath + ".tmp";
        outputFile = new File(outputPath);
        if (outputFile.exists()) {
            outputFile.delete();
        }


        Log.i("AwEisUtils", "准备处理：" + inputFile.getName());
        Log.i("AwEisUtils", "临时输出：" + outputFile.getName());
    }


    /**
     * Runs the entire decode, stabilize, encode and mux pass on the calling thread. Any exception
     * is logged and swallowed: resources are released and the temp file is deleted, so the
     * original file is left as it was and completionCallback is not called.
     */
    public final void processVideo() {
        if (inputFile == null) {
            throw new IllegalStateException("Input file not set");
        }
        if (outputFile == null) {
            throw new IllegalStateException("Output file not set");
        }
        
        FileInputStream inputStream = null;
        FileOutputStream mOutput = null;
        try {
            // 打开输入文件
            inputStream = new FileInputStream(inputFile);
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(inputStream.getFD());
            Log.i("AwEisUtils", "已打开输入文件流");

            // 选择视频轨道
            int trackIndex = -1;
            MediaFormat videoFormat = null;
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Only the first track whose MIME type starts with "video/" is selected. Any later
                // video tracks are ignored.
                if (mime != null && mime.startsWith("video/")) {
                    trackIndex = i;
                    videoFormat = format;
                    mediaExtractor.selectTrack(i);
                    break;
                }
            }
            
            // 没有视频轨道时直接返回
            if (trackIndex == -1) {
                // With no video track nothing is written: mOutput is still null and the temp file
                // was never created. The original stays untouched and no callback fires.
                releaseResources(inputStream, mOutput);
                return;
            }

            // 初始化解码器
            String mime = videoFormat.getString(MediaFormat.KEY_MIME);
            mediaCodec = MediaCodec.createDecoderByType(mime);
            
            // 选择YUV输出格式
            MediaCodecInfo codecInfo = mediaCodec.getCodecInfo();
            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mime);
            
            // 检查是否支持YUV420Planar
            boolean supportsYuv420Planar = false;
            for (int color : capabilities.colorFormats) {
                if (color == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                    supportsYuv420Planar = true;
                    break;
                }
            }
            
            // Requests planar YUV 4:2:0 when the decoder lists it, and otherwise the flexible
            // format. The format actually chosen is read back from getOutputFormat below and
            // decides the format code sent to nativeRun.
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    supportsYuv420Planar ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            
            mediaCodec.configure(videoFormat, null, null, 0);
            mediaCodec.start();
            
            // 获取输出格式
            MediaFormat outputFormat = mediaCodec.getOutputFormat();
            int outputColorFormat = outputFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT);

            // 从MediaFormat获取帧率
            int frameRate = videoFormat.containsKey(MediaFormat.KEY_FRAME_RATE) ?
                videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
            
            outputBuffer = new byte[frameWidth * frameHeight * 3 / 2];

            // 初始化音频处理
            mOutput = new FileOutputStream(outputFile);
            MediaFormat audioFormat = null;
            int audioTrackIndex = -1;
            // The audio format is only looked up here, to give the encoder a matching audio track.
            // The audio track itself is selected after the video has been fully drained.
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    audioTrackIndex = i;
                    audioFormat = format;
                    Log.d("AwEisUtils", "找到音频轨道");
                    break;
                }
            }

            // 初始化编码器
            yuvToMp4Encoder = new YuvToMp4Encoder(outputColorFormat, audioFormat, frameWidth, frameHeight,
                    frameRate, mOutput.getFD());
            yuvToMp4Encoder.start();

            Log.i("AwEisUtils", "编码器已初始化，开始处理帧...");
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            boolean outputDone = false;

            // 计算总帧数，用于进度计算
            long duration = videoFormat.containsKey(MediaFormat.KEY_DURATION) ?
                videoFormat.getLong(MediaFormat.KEY_DURATION) : 0;
            // Estimated from duration in microseconds: 10,000,000 µs at 30 fps gives 10 * 30 = 300
            // frames. A missing duration or frame rate gives 0, which makes every progress report
            // 0.
            int totalFrames = duration > 0 && frameRate > 0 ? (int)(duration / 1000000f * frameRate) : 0;
            int processedFrames = 0;

            while (true) {

                // 处理输入
                int inputIndex = inputDone ? -1 : mediaCodec.dequeueInputBuffer(10000);
                if (inputIndex >= 0) {

                    final ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inputIndex);
                    if (inputBuffer != null) {
                        int inputSize = mediaExtractor.readSampleData(inputBuffer, 0);
                        if (inputSize < 0) {
                            // End of input is signalled with an empty buffer carrying the
                            // end-of-stream flag. After this the loop drains the remaining output
                            // and then moves on to audio.
                            mediaCodec.queueInputBuffer(inputIndex, 0, 0, 0,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            mediaCodec.queueInputBuffer(inputIndex, 0, inputSize,
                                    mediaExtractor.getSampleTime(), 0);
                            mediaExtractor.advance();
                        }
                    }
                }

                // 处理输出
                if (!outputDone) {
                    int outputIndex = mediaCodec.dequeueOutputBuffer(info, 10000);
                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // Both status codes skip the audio and end checks for this pass and go
                        // back to feeding input.
                        continue;
                    } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        continue;
                    } else if (outputIndex >= 0) {

                        // 使用Image API处理输出
                        Image image = info.size > 0 ? mediaCodec.getOutputImage(outputIndex) : null;
                        // Only images reported as YUV_420_888 are stabilized and encoded. A
                        // decoded frame in any other format is released without being written.
                        if (image != null && image.getFormat() == ImageFormat.YUV_420_888) {
                            // 将YUV_420_888转换为字节数组供原生接口使用
                            byte[] yuvData = imageToNv21(image);
                            
                            // 处理帧，原生接口的格式参数：YUV420Planar为0，否则为2
                            long ctx = nativeContext;
                            int inFmt = outputColorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar ?
                                2 : 0;
                            int outFmt = yuvToMp4Encoder.colorFormat != MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar ?
                                2 : 0;

                            AwEisImgJni.nativeRun(ctx, yuvData, inFmt, outputBuffer, outFmt);

                            yuvToMp4Encoder.encodeFrame(info.presentationTimeUs, outputBuffer);
                            // The frame data was already copied into yuvData and outputBuffer, so
                            // the image is closed before its buffer goes back to the decoder.
                            image.close();
                            
                            // 更新进度
                            processedFrames++;
                            // Integer percentage, clamped so a frame count beyond the estimate
                            // cannot pass 100. With 300 estimated frames, the 150th frame reports
                            // 150 * 100 / 300 = 50.
                            int progress = totalFrames > 0 ?
                                RangesKt.coerceIn((processedFrames * 100) / totalFrames, 0, 100) : 0;
                            
                            // 通过回调通知进度更新
                            if (progressCallback != null) {
                                progressCallback.invoke(progress);
                            }
                        }

                        mediaCodec.releaseOutputBuffer(outputIndex, false);
                        // The end-of-stream flag on the released buffer ends video processing.
                        // Audio copying starts in the same pass.
                        outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    }
                }

                // 处理音频
                if (outputDone) {
                    if (audioTrackIndex != -1) {
                        // Audio samples are copied as-is, with no re-encoding. Each sample's time,
                        // flags and size are put into the reused BufferInfo and written through
                        // the encoder's muxer.
                        mediaExtractor.selectTrack(audioTrackIndex);
                        ByteBuffer audioBuffer = ByteBuffer.allocate(1024 * 1024);

                        while (true) {
                            int size = mediaExtractor.readSampleData(audioBuffer, 0);
                            if (size < 0) {
                                Log.i("AwEisUtils", "编码循环结束，正在释放资源...");
                                break;
                            }

                            info.presentationTimeUs = mediaExtractor.getSampleTime();
                            info.flags = mediaExtractor.getSampleFlags();
                            info.size = size;
                            info.offset = 0;

                            // 编码器已添加音频轨道时写入音频数据
                            int muxerAudioTrack = yuvToMp4Encoder.audioTrackIndex;
                            // Samples are written only when the encoder's muxer reports an audio
                            // track index other than -1. Otherwise they are read and dropped.
                            if (muxerAudioTrack != -1) {
                                yuvToMp4Encoder.mediaMuxer.writeSampleData(muxerAudioTrack, audioBuffer, info);
                            }
                            mediaExtractor.advance();
                        }
                    } else {
                        Log.i("AwEisUtils", "编码循环结束，正在释放资源...");
                    }
                    break;
                }
            }

            // 完成并释放资源
            releaseResources(inputStream, mOutput);
            
            // 重命名并通知完成
            replaceOriginal(inputFile, outputFile);

        } catch (Exception e) {
            Log.e("AwEisUtils", "处理过程异常", e);
            releaseResources(inputStream, mOutput);
            deleteTempFile();
        }
    }

    /**
     * Builds a width * height * 3 / 2 byte array: the Y plane first, then the chroma data. For
     * 640x480, ySize is 307,200, uvSize is 76,800 and the array is 460,800 bytes.
     */
    public static byte[] imageToNv21(Image image) {
        Image.Plane[] planes = image.getPlanes();
        // Fewer than three planes cannot supply separate Y, U and V data, so the image is
        // rejected.
        if (planes.length < 3) {
            throw new IllegalArgumentException("Invalid image planes");
        }
        
        int width = image.getWidth();
        int height = image.getHeight();
        planes[0].getBuffer();
        planes[1].getBuffer();
        planes[2].getBuffer();
        
        // YUV420大小 = Y平面大小 + 一半的色度数据大小
        int ySize = width * height;
        int uvSize = ySize / 4;
        byte[] nv21 = new byte[ySize / 2 + ySize];
        
        // 1. 直接复制Y平面
        copyPlane(planes[0], nv21, 0, width, height);
        
        // 2. 处理UV平面
        // 检查是否需要获取单独的U和V缓冲区
        if (planes[1].getPixelStride() == 2) {
            // 半平面格式：按行复制交错的色度数据
            ByteBuffer uvBuffer = planes[1].getBuffer();
            int chromaRowStride = planes[1].getRowStride();
            planes[1].getPixelStride();
            
            // 直接复制UV平面
            byte[] rowData = new byte[chromaRowStride];
            int uvIndex = ySize; // 色度数据紧接Y数据
            
            for (int i = 0; i < height / 2; i++) {
                // Rows are located by row stride, so any padding at the end of each row is
                // skipped.
                uvBuffer.position(i * chromaRowStride);
                if (uvBuffer.remaining() >= width) {
                    uvBuffer.get(rowData, 0, width);
                    System.arraycopy(rowData, 0, nv21, uvIndex, width);
                    uvIndex += width;
                } else {
                    int remaining = uvBuffer.remaining();
                    uvBuffer.get(rowData, 0, remaining);
                    System.arraycopy(rowData, 0, nv21, uvIndex, remaining);
                    uvIndex += remaining;
                }
            }
        } else {
            // 独立的U和V平面
            int uvWidth = width / 2;
            int uvHeight = height / 2;
            
            // 读取U平面数据
            copyPlane(planes[1], nv21, ySize, uvWidth, uvHeight);
            
            // 读取V平面数据，紧接U平面
            copyPlane(planes[2], nv21, ySize + uvSize, uvWidth, uvHeight);
        }
        
        return nv21;
    }
    
    /**
     * Copies height rows of width samples from plane into dest starting at offset. offset is
     * advanced locally; the caller passes each plane's start position itself.
     */
    public static void copyPlane(Image.Plane plane, byte[] dest, int offset, int width, int height) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        
        // 为避免每次都分配新数组，预分配一个足够大的缓冲区
        byte[] rowData = new byte[width * pixelStride];
        
        for (int row = 0; row < height; row++) {
            int srcPos = row * rowStride;
            buffer.position(srcPos);
            
            // Each row read spans width * pixelStride bytes from the row's start, which takes in
            // every sample even when they are spread out.
            buffer.get(rowData, 0, width * pixelStride);
            
            if (pixelStride == 1) {
                // 连续数据，直接复制
                System.arraycopy(rowData, 0, dest, offset, width);
                offset += width;
            } else {
                // 非连续数据，逐像素复制
                for (int col = 0; col < width; col++) {
                    // Keeps every pixelStride-th byte. With stride 2 and width 320, 640 bytes are
                    // read and bytes 0, 2, 4 … 638 are kept.
                    dest[offset++] = rowData[col * pixelStride];
                }
            }
        }
    }

    /**
     * Used on the failure path of processVideo, so a partial output does not stay beside the
     * input. Does nothing if no output file was set or it was never created.
     */
    public final void deleteTempFile() {
        // 删除临时文件
        if (outputFile != null && outputFile.exists()) {
            if (outputFile.delete()) {
                Log.i("AwEisUtils", "临时文件已删除：" + outputFile.getAbsolutePath());
            } else {
                Log.w("AwEisUtils", "删除临时文件失败：" + outputFile.getAbsolutePath());
            }
        }
    }

    /**
     * Does nothing when the temp file is missing. If deleting the original fails, a warning is
     * logged and the rename is still tried. Only a successful rename triggers completionCallback.
     */
    public final void replaceOriginal(File originalFile, File tempFile) {
        if (tempFile.exists()) {
            // 删除旧文件
            if (originalFile.exists() && !originalFile.delete()) {
                Log.w("AwEisUtils", "警告：删除原文件失败");
            }

            // 重命名临时文件
            if (!tempFile.renameTo(originalFile)) {
                Log.e("AwEisUtils", "❌ 重命名失败");
            } else {
                Log.i("AwEisUtils", "✅ 成功覆盖原文件：" + originalFile.getAbsolutePath());

                // 调用完成回调
                if (completionCallback != null) {
                    completionCallback.invoke(originalFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Each release is wrapped on its own, so a null field or an object that was already released
     * throws, gets ignored, and the later steps still run. This lets the method serve the
     * no-video, success and exception paths alike.
     */
    public final void releaseResources(FileInputStream inputStream, FileOutputStream mOutput) {
        try {
            mediaCodec.stop();
            mediaCodec.release();
        } catch (Exception e) {}

        try {
            mediaExtractor.release();
        } catch (Exception e) {}
        
        try {
            yuvToMp4Encoder.release();
        } catch (Exception e) {}
        
        try {
            // The output stream is flushed and closed only after the encoder is released, so the
            // muxer can finish writing through its descriptor first.
            mOutput.flush();
            mOutput.close();
        } catch (Exception e) {}
        
        try {
            inputStream.close();
        } catch (Exception e) {}
    }


}
