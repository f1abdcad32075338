package llc.itdev.incy.ui.home

import java.text.SimpleDateFormat

internal fun dateFormat() = SimpleDateFormat("dd.MM HH:mm")

/** A cast through an erased type parameter: no function-arity check at run time. */
@Suppress("UNCHECKED_CAST")
internal fun <T> uncheckedCast(value: Any?): T = value as T
