/*
 * Gives each level an integer value; All is 0 and Favorite is -1, outside the 1–7 range.
 */
package com.cylerix.econversation.entry

import java.io.Serializable

enum class Level(val value: Int) : Serializable {
    Basic(1),
    Elementary(2),
    Intermediate(3),
    PreAdvanced(4),
    Advanced(5),
    Phrase(6),
    Story(7),
    All(0),
    Favorite(-1)
    ;
}
