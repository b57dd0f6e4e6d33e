/*
 * Holds the modes in memory. Each mode's HTML description and its download file point at addresses
 * built on SERVER.
 */
package data

import model.Mode

object ModeRepository {
    /** The file server of the modes' images and files. */
    const val SERVER = "http://localhost:8000/"

    /**
     * Entries can be replaced at runtime. The tests swap entry 0 for a copy with another file
     * address and put it back after each test.
     */
    val modes = mutableListOf(
        Mode(
            0,
            "Classic furniture",
            "<img alt=\"Sofa\" src=\"${SERVER}sofa.png\">" +
                "<p>A wide sofa faces the window.</p>" +
                "<img alt=\"Table\" src=\"${SERVER}table.png\">" +
                "<p>A low table.</p>" +
                "<img alt=\"Chair\" src=\"${SERVER}chair.png\">",
            "${SERVER}mode0.zip",
        ),
    )
}
