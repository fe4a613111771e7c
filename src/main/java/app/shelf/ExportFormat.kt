package app.shelf

/** File formats of a saved snapshot; the order matches the format chooser's labels. */
enum class ExportFormat(@JvmField val mimeType: String, @JvmField val extension: String) {
    JSON("application/json", "json"),
    MARKDOWN("text/markdown", "md"),
    CSV("text/csv", "csv"),
}
