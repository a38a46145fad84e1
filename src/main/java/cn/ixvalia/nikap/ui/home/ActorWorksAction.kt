/*
 * Holds one actor; each call pushes onto Nav a lambda that builds ActorWorksScreen for it.
 */
package cn.ixvalia.nikap.ui.home

import cn.ixvalia.nikap.ui.Nav

/** 进入该演员作品列表。 */
internal class ActorWorksAction(private val actor: Actor) : () -> Unit {
    override fun invoke() {
        Nav.push { ActorWorksScreen(actor) }
    }
}
