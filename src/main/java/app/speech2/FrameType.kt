package app.speech2

/** How a queued session frame goes out: as a text or a binary WebSocket message. */
enum class FrameType { TEXT, BINARY }
