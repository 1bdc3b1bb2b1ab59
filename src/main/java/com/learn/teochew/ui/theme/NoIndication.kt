/*
 * Provides a click indication that draws nothing, because create returns an empty Modifier.Node
 * and ignores the interaction source.
 */
package com.learn.teochew.ui.theme

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.DelegatableNode

object NoIndication : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode {
        return object : Modifier.Node() {}
    }

    /**
     * A constant hash code together with identity equality makes Compose treat every use as the
     * same indication.
     */
    override fun hashCode(): Int = -1

    override fun equals(other: Any?) = other === this
}
