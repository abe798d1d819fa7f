package fleet.reporting.opentelemetry.exporters.fahrplan

import fleet.reporting.shared.fahrplan.FahrplanEvent
import java.nio.file.Path
import java.util.concurrent.ConcurrentLinkedDeque

class RecordingSession(val recordingId: String, val outputPath: Path) {
  // Read by stop while spans may still arrive from other threads.
  val events = ConcurrentLinkedDeque<FahrplanEvent>()
  /**
   * A plain set, unlike events, so its writers must be serialised.
   */
  val reportedSpanStarts = mutableSetOf<String>()
}
