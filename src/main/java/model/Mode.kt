package model

/** [description] is HTML; [file] is an address. */
data class Mode(val id: Int, val name: String, val description: String, val file: String)
