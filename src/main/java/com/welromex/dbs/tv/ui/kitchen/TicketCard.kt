/*
 * Draws one kitchen ticket as a focusable card with a Cancel pill beneath it, together with the
 * pill control and the two-line text helper that the board reuses. TicketCard works out three
 * values from the ticket and the caller's clock: the urgency colour, the label of the next status,
 * and a meta line. It then sends both clicks back as the same ticket through onAdvance and
 * onCancel. It keeps no state of its own, so the elapsed time and the colours change only when the
 * caller recomposes it with a new nowMillis. KitchenButton puts a label in a pill-shaped
 * FocusableSurface, and CardLine caps secondary text at two lines.
 */
package com.welromex.dbs.tv.ui.kitchen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.welromex.dbs.tv.domain.KitchenTicket
import com.welromex.dbs.tv.domain.OrderStatus
import com.welromex.dbs.tv.domain.OrderType
import com.welromex.dbs.tv.domain.TicketUrgency
import com.welromex.dbs.tv.domain.firstName
import com.welromex.dbs.tv.domain.nextKitchenStatus
import com.welromex.dbs.tv.domain.urgencyOf
import com.welromex.dbs.tv.ui.common.FocusableSurface
import com.welromex.dbs.tv.ui.common.formatElapsed
import com.welromex.dbs.tv.ui.theme.ConsoleColors
import com.welromex.dbs.tv.ui.theme.pillShape
import java.time.Instant

/**
 * One kitchen ticket. OK on the card advances it one step; the small Cancel control beneath asks the
 * screen to confirm a cancel. The border and elapsed time turn amber, then red, as it waits.
 */
@Composable
internal fun TicketCard(
    ticket: KitchenTicket,
    nowMillis: Long,
    typeScale: CardTypeScale,
    onAdvance: (KitchenTicket) -> Unit,
    onCancel: (KitchenTicket) -> Unit,
    onFocused: () -> Unit,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    // Converted once, so the urgency colour and the elapsed minutes below are measured against the
    // same instant.
    val now = Instant.ofEpochMilli(nowMillis)
    // Null for NORMAL: the card keeps its default border and muted elapsed text.
    val urgencyColor = when (urgencyOf(ticket, now)) {
        TicketUrgency.WARN -> ConsoleColors.warnBorder
        TicketUrgency.LATE -> ConsoleColors.lateBorder
        TicketUrgency.NORMAL -> null
    }
    // The label names the status the ticket will move to, not its current one. When
    // nextKitchenStatus gives anything other than these three, no button is drawn, but clicking
    // the card still calls onAdvance, so the caller decides whether there is a step to send.
    val advanceLabel = when (nextKitchenStatus(ticket.status)) {
        OrderStatus.ACCEPTED -> "Accept"
        OrderStatus.PREPARING -> "Start cooking"
        OrderStatus.READY -> "Mark ready"
        else -> null
    }
    // A ticket with no order type simply drops this part from the meta line.
    val typeLabel = when (ticket.orderType) {
        OrderType.DINE_IN -> "Dine in"
        OrderType.TAKE_AWAY -> "Take away"
        OrderType.DELIVERY -> "Delivery"
        null -> null
    }
    // A blank first name becomes null, so listOfNotNull skips it and the separator never doubles.
    // For example, DINE_IN, table "T4" and a first name of Ana give "Dine in · T4 · Ana". With all
    // three missing, meta is empty and its line is not drawn.
    val customer = firstName(ticket.customerName).ifBlank { null }
    val meta = listOfNotNull(typeLabel, ticket.tableLabel, customer).joinToString(" · ")

    // hasFocus counts the Cancel control too, so a refresh brings focus back to this ticket.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { if (it.hasFocus) onFocused() },
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The card is the advance target and carries the focusRequester, so requesting focus lands
        // here and not on Cancel. Its weight uses fill = false, so in a column of bounded height
        // the unweighted Cancel pill is measured first and the card takes at most the leftover
        // space. A NORMAL ticket falls back to the default border.
        FocusableSurface(
            onClick = { onAdvance(ticket) },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false)
                .focusRequester(focusRequester),
            unfocusedBorderColor = urgencyColor ?: ConsoleColors.border,
        ) { focused ->
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The order number takes all the spare width, which pushes the elapsed time to the
                // right edge.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "#${ticket.orderNumber}",
                        modifier = Modifier.weight(1f),
                        fontSize = typeScale.orderNumber,
                        fontWeight = FontWeight.ExtraBold,
                        color = ConsoleColors.foreground,
                    )
                    // Duration.toMinutes truncates, so a ticket that has waited 12 min 59 s still
                    // shows 12 minutes.
                    Text(
                        text = formatElapsed(ticket.elapsed(now).toMinutes()),
                        fontSize = typeScale.elapsed,
                        fontWeight = FontWeight.Bold,
                        color = urgencyColor ?: ConsoleColors.mutedForeground,
                    )
                }
                if (meta.isNotEmpty()) CardLine(meta, typeScale.meta, ConsoleColors.mutedForeground)
                ticket.note?.let { CardLine(it, typeScale.small, ConsoleColors.clay, FontStyle.Italic) }
                // Each item shows its quantity and name, then its optional variant, each add-on
                // prefixed with "+ ", and its optional note. For example: "2× Burger", "Large", "+
                // Cheese", "no onion".
                ticket.items.forEach { item ->
                    Text(
                        text = "${item.quantity}× ${item.name}",
                        fontSize = typeScale.item,
                        fontWeight = FontWeight.SemiBold,
                        color = ConsoleColors.foreground,
                    )
                    item.variantName?.let { CardLine(it, typeScale.small, ConsoleColors.mutedForeground) }
                    item.addOns.forEach { CardLine("+ $it", typeScale.small, ConsoleColors.mutedForeground) }
                    item.note?.let { CardLine(it, typeScale.small, ConsoleColors.clay, FontStyle.Italic) }
                }
                // The step OK takes; filled while the card holds focus.
                if (advanceLabel != null) {
                    Surface(
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = if (focused) ConsoleColors.primary else ConsoleColors.secondary,
                    ) {
                        // The text colour switches together with the fill, so the label contrasts
                        // with primary when focused and with secondary otherwise.
                        Text(
                            text = advanceLabel,
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                            fontSize = typeScale.button,
                            fontWeight = FontWeight.Bold,
                            color = if (focused) ConsoleColors.onPrimary else ConsoleColors.foreground,
                        )
                    }
                }
            }
        }
        // Beneath the card rather than inside it, so Down on the remote reaches it.
        KitchenButton("Cancel", onClick = { onCancel(ticket) }, fontSize = typeScale.button)
    }
}

/** A secondary line of a card, cut to two lines. */
@Composable
private fun CardLine(text: String, fontSize: TextUnit, color: Color, fontStyle: FontStyle? = null) {
    // When fontStyle is null, the Text uses its default style and only notes are italic.
    Text(
        text = text,
        fontSize = fontSize,
        color = color,
        fontStyle = fontStyle,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Small pill control of the kitchen board (Cancel, Dismiss, Silence alert, the confirm buttons). */
@Composable
internal fun KitchenButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = TextUnit.Unspecified,
    containerColor: Color = ConsoleColors.secondary,
    contentColor: Color = ConsoleColors.mutedForeground,
) {
    // contentColor goes both to the surface and straight to the Text, so the label colour does not
    // depend on what the surface provides to its content.
    FocusableSurface(
        onClick = onClick,
        modifier = modifier,
        shape = pillShape,
        containerColor = containerColor,
        contentColor = contentColor,
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 8.dp),
            fontSize = fontSize,
            fontWeight = FontWeight.SemiBold,
            color = contentColor,
        )
    }
}
