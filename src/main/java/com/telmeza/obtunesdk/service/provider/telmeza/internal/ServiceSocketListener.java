/*
 * Routes OkHttp WebSocket events for three kinds of streaming session (interpretation, speech
 * recognition and speech synthesis) to the session object held in target, choosing the branch by
 * kind in every callback. On open it sends the session's start message, and for interpretation and
 * recognition it also flushes frames queued before the socket was ready. Text frames are parsed as
 * JSON and dispatched on their "type" field. Binary frames carry a 13-byte header before Opus or
 * raw audio, which is decoded and delivered as numbered AudioChunk2 chunks, while speech
 * recognition ignores binary frames. Closing, close and failure callbacks log the event, update
 * the session's socket flags and hand errors to the session's fail method.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import ai.obdanix.protocol.AudioChunk2;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusDecoder;
import com.telmeza.obtunesdk.service.provider.telmeza.internal.opus.OpusException;

import sdk.api.RecognitionCallback;
import sdk.api.SynthesisListener;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

/** Service-specific WebSocket callback dispatcher. */
public final class ServiceSocketListener extends WebSocketListener {
	/** 0 = interpretation, 1 = speech recognition, anything else = speech synthesis. */
	public final int kind;
	/**
	 * Cast in every callback to InterpretationSession, AsrStreamSession or TtsSession according to
	 * kind, so the object passed in must match the kind or each callback throws
	 * ClassCastException.
	 */
	public final Object target;

	public ServiceSocketListener(int kind, Object target) {
		this.kind = kind;
		this.target = target;
	}

	@Override
	public void onOpen(WebSocket webSocket, Response response) {
		switch (kind) {
			case 0 -> {
				InterpretationSession session = (InterpretationSession) target;
				// Set before the start payload is sent, so onFailure later reports the stage as
				// stream rather than connect_or_handshake.
				session.socketOpen = true;
				InterpretProvider.logger(session.provider)
						.info("ws_open service=interpretation " + HttpDiagnostics.describeHttpStatus(response) + " "
								+ HttpDiagnostics.describeTls(response));
				try {
					// The start payload goes out before the pending frames are flushed, and any
					// throwable from either step is routed to the session's fail method instead of
					// escaping into the OkHttp callback.
					webSocket.send(InterpretationSession.buildStartPayload(session));
					InterpretationSession.flushPending(session, webSocket);
				} catch (Throwable error) {
					session.fail(error);
				}
			}
			case 1 -> {
				AsrStreamSession session = (AsrStreamSession) target;
				AsrEngine.getLogger(session.engine).info("ws_open service=speech_recognition session="
						+ Integer.toHexString(System.identityHashCode(session)) + " "
						+ HttpDiagnostics.describeHttpStatus(response) + " "
						+ HttpDiagnostics.describeTls(response) + ", " + session.sessionTag);
				try {
					// Under the send lock, so no frame written meanwhile goes out before the start
					// message and the queued frames.
					synchronized (session.sendLock) {
						session.connected = true;
						webSocket.send(AsrStreamSession.buildStartMessage(session));
						AsrStreamSession.flushPendingFrames(session, webSocket);
					}
				} catch (Throwable error) {
					session.fail(error);
				}
			}
			default -> {
				TtsSession session = (TtsSession) target;
				TtsService.loggerOf(session.service)
						.info("ws_open service=speech_synthesis " + HttpDiagnostics.describeHttpStatus(response) + " "
								+ HttpDiagnostics.describeTls(response));
				try {
					// The second argument is true only when the session is not a prewarm session.
					webSocket.send(TtsSession.buildStartPayload(session, !session.prewarm));
				} catch (Throwable error) {
					session.fail(error);
				}
			}
		}
	}

	@Override
	public void onMessage(WebSocket webSocket, String text) {
		switch (kind) {
			case 0 -> {
				InterpretationSession session = (InterpretationSession) target;
				InterpretProvider provider = session.provider;
				// Blank frames return before JSON parsing, so they are neither dispatched nor
				// logged as parse failures.
				if (InterpretProvider.isBlank(text)) {
					return;
				}
				try {
					JSONObject json = new JSONObject(text);
					// A missing "type" field yields the empty string, which falls through to the
					// default branch and is only debug-logged.
					String type = json.optString("type", "");
					switch (type) {
						case "asr_partial" -> session.onAsrPartial(json);
						case "asr_final" -> session.onAsrFinal(json);
						case "translation" -> session.onTranslation(json);
						case "error" -> session.onServerError(json);
						case "tts_start" -> session.onTtsStart(json);
						case "tts_end" -> session.onTtsEnd();
						default -> InterpretProvider.logger(provider).debug("interpret event: " + json);
					}
				} catch (Exception error) {
					// Keeps the warning short: for example, a 250-character payload is logged as
					// its first 200 characters followed by "...".
					String preview = text.length() > 200 ? text.substring(0, 200) + "..." : text;
					InterpretProvider.logger(provider)
							.warn("interpret parse failed: " + error.getMessage() + " payload=" + preview);
				}
			}
			case 1 -> {
				AsrStreamSession session = (AsrStreamSession) target;
				RecognitionCallback callback = session.callback;
				AsrEngine engine = session.engine;
				if (TokenResolver.isBlank(text)) {
					return;
				}
				try {
					JSONObject json = new JSONObject(text);
					String type = json.optString("type", "");
					switch (type) {
						case "asr_partial" -> {
							String resultText = json.optString("text", "");
							// Partial and final results with blank text are skipped, so the
							// callback never receives an empty recognition result.
							if (!TokenResolver.isBlank(resultText)) {
								callback.onResult(AsrStreamSession.buildResult(resultText, json, false));
							}
						}
						case "asr_final" -> {
							String resultText = json.optString("text", "");
							if (!TokenResolver.isBlank(resultText)) {
								callback.onFinalResult(AsrStreamSession.buildResult(resultText, json, true));
							}
						}
						case "error" -> session.handleError(json);
						default -> AsrEngine.getLogger(engine).debug("asr event: " + json);
					}
				} catch (Exception error) {
					String preview = text.length() > 200 ? text.substring(0, 200) + "..." : text;
					AsrEngine.getLogger(engine)
							.warn("asr parse failed: " + error.getMessage() + " payload=" + preview);
				}
			}
			default -> {
				TtsSession session = (TtsSession) target;
				TtsService logTag = session.service;
				if (TokenResolver.isBlank(text)) {
					return;
				}
				try {
					JSONObject json = new JSONObject(text);
					String type = json.optString("type", "");
					switch (type) {
						// The tts_start event carries the audio format, which is applied before
						// the binary audio frames for that stream are decoded.
						case "tts_start" -> session.onFormat(json);
						case "tts_end" -> session.complete();
						case "error" -> session.onServerError(json);
						default -> TtsService.loggerOf(logTag).debug("tts event: " + json);
					}
				} catch (Exception error) {
					String preview = text.length() > 200 ? text.substring(0, 200) + "..." : text;
					TtsService.loggerOf(logTag)
							.warn("tts parse failed: " + error.getMessage() + " payload=" + preview);
				}
			}
		}
	}

	@Override
	public void onMessage(WebSocket webSocket, ByteString bytes) {
		switch (kind) {
			case 0 -> {
				InterpretationSession session = (InterpretationSession) target;
				// Null frames, frames of 13 bytes or less, and frames whose first byte is not 1 are
				// dropped before any session state is touched.
				if (bytes == null || bytes.size() <= 13 || bytes.getByte(0) != 1) {
					return;
				}
				// With no active TTS sequence, the sequence comes first from the pending queue,
				// then from lastSeq if the queue is empty or holds a non-positive value, and a new
				// segment is started for it.
				Integer sequence = session.currentTtsSeq;
				if (sequence == null) {
					sequence = session.pendingTts.poll();
					if (sequence == null || sequence <= 0) {
						sequence = session.lastSeq.get();
					}
					if (sequence <= 0) {
						// The compareAndSet means only the call that flips the flag from false to
						// true logs this warning, so a burst of unassigned frames produces one log
						// line.
						if (session.sendLogged.compareAndSet(false, true)) {
							InterpretProvider.logger(session.provider)
									.warn("Interpret TTS audio dropped: no activeTtsSequence. pendingTts="
											+ session.pendingTts.size());
						}
						return;
					}
					// Without a decoder the segment is described as 16000 Hz mono; for example,
					// decoder == null gives startTtsSegment(sequence, true, "opus", 16000, 1).
					int sourceRate = session.decoder == null ? 16000 : session.sampleRate;
					int sourceChannels = session.decoder == null ? 1 : session.channelCount;
					session.startTtsSegment(sequence, true, "opus", sourceRate, sourceChannels);
				}
				SegmentState state = session.segments.get(sequence);
				if (state == null) {
					if (session.reportedFlag.compareAndSet(false, true)) {
						InterpretProvider.logger(session.provider)
								.warn("Interpret TTS audio dropped: missing state for seq=" + sequence);
					}
					return;
				}
				// Strips the 13-byte header: a 53-byte frame leaves a 40-byte Opus packet.
				byte[] payload = bytes.substring(13).toByteArray();
				OpusDecoder decoder = session.decoder;
				byte[] pcm = null;
				if (decoder != null) {
					try {
						byte[] decoded = OpusCodec.decode(
								decoder,
								session.sampleRate,
								session.channelCount,
								payload);
						// An empty decode is treated like no output, and with no decoder pcm stays
						// null, so in both cases the frame is dropped below without reaching the
						// callback.
						pcm = decoded.length == 0 ? null : decoded;
					} catch (OpusException error) {
						session.fail(error);
					}
				}
				if (pcm == null || pcm.length == 0) {
					return;
				}
				// ready flips once per segment, on its first non-empty audio, so the first-audio
				// debug line is logged once per sequence.
				if (!state.ready) {
					state.ready = true;
					InterpretProvider.logger(session.provider)
							.debug("Interpret TTS first audio seq=" + sequence + " bytes=" + pcm.length);
				}
				// totalBytes is used as the chunk index and grows by one per delivered chunk of
				// this segment, starting from the segment state's current value.
				AudioChunk2 chunk = new AudioChunk2(pcm, state.totalBytes++, false);
				state.audioChunks.add(chunk);
				session.callback.onTranslationUpdate(sequence, chunk);
			}
			// Speech recognition sends audio only, so incoming binary frames are ignored.
			case 1 -> {}
			default -> {
				TtsSession session = (TtsSession) target;
				// Frames arriving after the session is finished are dropped, as are null, short or
				// wrongly flagged frames, using the same 13-byte header test as interpretation.
				if (session.finished.get() || bytes == null || bytes.size() <= 13 || bytes.getByte(0) != 1) {
					return;
				}
				byte[] packet = bytes.substring(13).toByteArray();
				byte[] audio = packet;
				// Only the "opus" codec is decoded; any other codec passes the packet bytes
				// through unchanged as audio.
				if ("opus".equals(session.codec)) {
					if (session.decoder == null) {
						// The decoder is created lazily on the first Opus frame with 16000 Hz
						// mono; if it is still null afterwards, audio stays null and the frame is
						// dropped.
						session.ensureDecoder(16000, 1);
					}
					OpusDecoder decoder = session.decoder;
					audio = null;
					if (decoder != null) {
						try {
							audio = OpusCodec.decode(decoder, session.sampleRate, session.channels, packet);
							if (audio.length == 0) {
								audio = null;
							}
						} catch (OpusException error) {
							session.fail(error);
						}
					}
					if (audio == null || audio.length == 0) {
						return;
					}
				}
				if (audio.length == 0) {
					return;
				}
				// audioBytes goes up by one per delivered chunk, so dropped frames leave no
				// gaps.
				AudioChunk2 chunk = new AudioChunk2(audio, session.audioBytes++, false);
				session.chunks.add(chunk);
				SynthesisListener callback = session.callback;
				if (callback != null) {
					try {
						// The chunk is stored in session.chunks before the listener is called, so
						// it is kept even when no listener is set.
						callback.onSynthesisStart(chunk);
					} catch (io.github.jaredmdobson.concentus.OpusException error) {
						session.fail(error);
					}
				}
			}
		}
	}

	private void discardBinaryMessage(WebSocket webSocket, ByteString bytes) {}

	@Override
	public void onClosing(WebSocket webSocket, int code, String reason) {
		switch (kind) {
			case 0 -> {
				InterpretationSession session = (InterpretationSession) target;
				// The socket is marked closed before the close reply is sent, so no further frames
				// are treated as streaming on an open socket.
				session.socketOpen = false;
				InterpretProvider.logger(session.provider)
						.warn(("ws_closing service=interpretation code=" + code + " reason="
								+ HttpDiagnostics.getTypeName(reason)));
				// Closing with the peer's own code (normal closure if it sent none) and reason
				// answers the close handshake.
				webSocket.close(code == 1005 ? 1000 : code, reason);
			}
			case 1 -> {
				AsrStreamSession session = (AsrStreamSession) target;
				session.connected = false;
				AsrEngine.getLogger(session.engine)
						.warn(("ws_closing service=speech_recognition code=" + code + " reason="
								+ HttpDiagnostics.getTypeName(reason)) + ", " + session.sessionTag);
				// Code 1005 only reports that the peer sent no status and may not be placed in a
				// close frame itself, which is why 1000 is sent in its place.
				webSocket.close(code == 1005 ? 1000 : code, reason);
			}
			default -> {
				TtsSession session = (TtsSession) target;
				TtsService.loggerOf(session.service)
						.warn("ws_closing service=speech_synthesis code=" + code + " reason="
								+ HttpDiagnostics.getTypeName(reason));
				webSocket.close(code == 1005 ? 1000 : code, reason);
			}
		}
	}

	@Override
	public void onClosed(WebSocket webSocket, int code, String reason) {
		switch (kind) {
			case 0 -> {
				InterpretationSession session = (InterpretationSession) target;
				session.socketOpen = false;
				InterpretProvider.logger(session.provider)
						.info("ws_closed service=interpretation code=" + code + " reason="
								+ HttpDiagnostics.getTypeName(reason));
				// The compareAndSet lets only the first caller that sets stopped run the
				// completion check, so completeIfDone is not repeated when the session was already
				// stopped.
				if (session.stopped.compareAndSet(false, true)) {
					InterpretProvider.logger(session.provider)
							.debug("Interpret stopped after socket close. inputFinished=" + session.inputFinished.get()
									+ " segments=" + session.segments.size() + " activeTts="
									+ session.currentTtsSeq);
					session.completeIfDone();
				}
			}
			case 1 -> {
				AsrStreamSession session = (AsrStreamSession) target;
				session.connected = false;
				AsrEngine.getLogger(session.engine)
						.info(("ws_closed service=speech_recognition code=" + code + " reason="
								+ HttpDiagnostics.getTypeName(reason)) + ", " + session.sessionTag);
				// Recognition marks the session closed without any further callback, unlike
				// interpretation, which may complete the session here.
				session.closed.set(true);
			}
			default -> {
				TtsSession session = (TtsSession) target;
				TtsService.loggerOf(session.service)
						.info("ws_closed service=speech_synthesis code=" + code + " reason="
								+ HttpDiagnostics.getTypeName(reason) + " completed=" + session.finished.get());
				// Only sets finished, which makes later binary frames for this session be
				// discarded.
				if (!session.finished.get()) {
					session.finished.set(true);
				}
			}
		}
	}

	@Override
	public void onFailure(WebSocket webSocket, Throwable error, Response response) {
		switch (kind) {
			case 0 -> {
				InterpretationSession session = (InterpretationSession) target;
				// The flag is read before it is cleared, so the log can tell a failure after a
				// successful open (stream) from one during connect or handshake.
				boolean streaming = session.socketOpen;
				session.socketOpen = false;
				InterpretProvider.logger(session.provider)
						.e(("ws_failure service=interpretation stage="
								+ (streaming ? "stream" : "connect_or_handshake") + " "
								+ HttpDiagnostics.describeHttpStatus(response) + " "
								+ HttpDiagnostics.describeTls(response) + " error="
								+ HttpDiagnostics.describeThrowableChain(error)), error);
				// A null error is replaced by an IllegalStateException, so fail always receives a
				// non-null throwable.
				session.fail(error == null ? new IllegalStateException("WebSocket failed") : error);
			}
			case 1 -> {
				AsrStreamSession session = (AsrStreamSession) target;
				boolean streaming = session.connected;
				session.connected = false;
				AsrEngine.getLogger(session.engine)
						.e(("ws_failure service=speech_recognition stage="
								+ (streaming ? "stream" : "connect_or_handshake") + " "
								+ HttpDiagnostics.describeHttpStatus(response) + " "
								+ HttpDiagnostics.describeTls(response) + " error="
								+ HttpDiagnostics.describeThrowableChain(error)) + ", " + session.sessionTag, error);
				session.fail(error == null ? new IllegalStateException("WebSocket failed") : error);
			}
			default -> {
				TtsSession session = (TtsSession) target;
				TtsService.loggerOf(session.service)
						.e("ws_failure service=speech_synthesis " + HttpDiagnostics.describeHttpStatus(response) + " "
								+ HttpDiagnostics.describeTls(response) + " error="
								+ HttpDiagnostics.describeThrowableChain(error), error);
				// Synthesis keeps no open flag, so its failure log has no stage field, but it
				// passes the same non-null throwable to fail.
				session.fail(error == null ? new IllegalStateException("WebSocket failed") : error);
			}
		}
	}

}
