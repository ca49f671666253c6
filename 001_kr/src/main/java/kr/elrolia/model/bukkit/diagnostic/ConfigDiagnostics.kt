package kr.elrolia.model.bukkit.diagnostic

import java.util.logging.Logger

/**
 * Records configuration problems found while reading the plugin's resource files, grouped by
 * section.
 *
 * Each reader publishes the problems it found through a [Session].
 *
 * Publishing replaces the section's previous problems rather than appending, so re-reading files
 * corrects the record instead of duplicating it.
 */
public object ConfigDiagnostics {

    /**
     * Readers use this map without locking, so publish swaps in a whole new map rather than
     * changing the current one.
     */
    @Volatile
    private var sections: Map<String, SectionReport> = emptyMap()

    /**
     * Starts recording problems found while reading `section`.
     *
     * @param logger receives every problem as it is found
     */
    public fun open(section: String, logger: Logger): Session = Session(section, logger)

    /**
     * Records [report] as the result of reading its section, replacing whatever an earlier read
     * left behind.
     */
    @Synchronized
    private fun publish(report: SectionReport) {
        // A copy is made and then replaced, so a reader never sees a map that is half updated.
        // Putting an existing key keeps its place in the LinkedHashMap, which preserves first-read
        // order.
        sections = LinkedHashMap(sections).apply {
            put(report.name, report)
        }
    }

    /** All sections reported so far, in first-read order. */
    public fun sections(): List<String> = sections.keys.toList()

    /**
     * The latest report for `section`, or `null` when it was never read.
     *
     * A section that was read and had nothing wrong exists as a report with no problems, so
     * `null` means the section itself is unknown.
     */
    public fun report(section: String): SectionReport? = sections[section]

    /** Every section's latest report. */
    public fun reports(): List<SectionReport> = sections.values.toList()

    /** Every problem across every section, in report order. */
    public fun problems(): List<Diagnostic> = sections.values.flatMap { it.problems }

    /** How many error-level problems are recorded across every section. */
    public fun errorCount(): Int = sections.values.sumOf { it.errors }

    /** How many warning-level problems are recorded across every section. */
    public fun warningCount(): Int = sections.values.sumOf { it.warnings }

    /**
     * The problems recorded for one section while a reader ran.
     *
     * @property name section readers recorded this under
     * @property summary one-line description of what the reader set up
     * @property problems problems the reader found, in the order it found them
     */
    public class SectionReport(
        public val name: String,
        public val summary: String,
        public val problems: List<Diagnostic>,
    ) {
        /** How many [problems] are error-level. */
        public val errors: Int = problems.count { it.level == DiagnosticLevel.ERROR }

        /** How many [problems] are warning-level. */
        public val warnings: Int = problems.count { it.level == DiagnosticLevel.WARN }
    }

    /**
     * Collects the problems one section's reader finds, then publishes them together with the
     * reader's summary.
     *
     * A problem is also sent to the server log as it is found, so a console watcher sees it
     * before the reader finishes.
     */
    public class Session(
        private val section: String,
        private val logger: Logger,
    ) {

        private val problems = ArrayList<Diagnostic>()

        /** Records an error-level problem. */
        public fun error(
            file: String,
            where: String?,
            message: String,
            hint: String? = null,
            snippet: String? = null,
        ): Unit = add(DiagnosticLevel.ERROR, file, where, message, hint, snippet)

        /** Records a warning-level problem. */
        public fun warn(
            file: String,
            where: String?,
            message: String,
            hint: String? = null,
            snippet: String? = null,
        ): Unit = add(DiagnosticLevel.WARN, file, where, message, hint, snippet)

        private fun add(
            level: DiagnosticLevel,
            file: String,
            where: String?,
            message: String,
            hint: String?,
            snippet: String?,
        ) {
            // The problem is stored and also logged as it is found. Every line goes out at warning
            // level, even for an error.
            val problem = Diagnostic(level, section, file, where, message, hint, snippet)
            problems += problem
            problem.lines().forEach(logger::warning)
        }

        /** How many problems are recorded so far. */
        public fun count(): Int = problems.size

        /**
         * Records these problems under [section], replacing the section's previous problems.
         *
         * @param summary one-line description of the reader's outcome
         * @param announce whether the outcome should also go to the server log; a section with no
         *   problems and nothing worth saying stays silent
         */
        @JvmOverloads
        public fun publish(summary: String, announce: Boolean = true) {
            // The list is copied, so later error or warn calls on this session do not change the
            // published report.
            ConfigDiagnostics.publish(SectionReport(section, summary, problems.toList()))
            // The report is recorded even when nothing is logged. Problems always force the log
            // line, whatever announce says.
            if (!announce && problems.isEmpty()) return
            // For example, with summary "Loaded 3 models." and two problems this logs "Loaded 3
            // models. 2 problem(s) - /nme debug models".
            logger.info(
                if (problems.isEmpty()) summary
                else "$summary ${problems.size} problem(s) - /nme debug $section"
            )
        }
    }
}
