/*
 * Holds the game id; it is lateinit, so reading it before Brivenix.initialize throws.
 */
package ai.brivenix.unity

object BrivenixSettings {
    lateinit var gameId: String
}
