/*
 * Draws the pickup counter board from a view model's state stream. The top-level screen gets the
 * view model, ties its polling to visibility, and shows either one of three centred messages or
 * the two-lane layout, depending on that state. The left lane shows cooking orders in an adaptive
 * grid. The right lane sizes its grid with readyGridFit, which tries column counts and returns the
 * columns, tile height and number size that ReadyCard then uses. ReadyCard animates a fill colour
 * and a pulse for orders listed as just ready, while ZoneLabel and CentredMessage are shared
 * pieces for lane headings and full-screen notices.
 */
package com.welromex.dbs.tv.ui.pickup

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welromex.dbs.tv.data.audio.AnnouncementService
import com.welromex.dbs.tv.data.repo.ConnectionState
import com.welromex.dbs.tv.data.repo.PickupRepository
import com.welromex.dbs.tv.domain.PickupOrder
import com.welromex.dbs.tv.ui.common.BoardHeader
import com.welromex.dbs.tv.ui.common.BoardKind
import com.welromex.dbs.tv.ui.common.ConnectionBanner
import com.welromex.dbs.tv.ui.common.PollWhileVisible
import com.welromex.dbs.tv.ui.common.scaledSp
import com.welromex.dbs.tv.ui.common.vmin
import com.welromex.dbs.tv.ui.theme.ConsoleColors

/** Gap (dp) between ready-number cards. */
private const val READY_GAP_DP = 16f

/**
 * Counter-display pickup board screen.
 *
 * Header and connection banner on top, then a split: cooking orders in the left
 * column, orders ready for collection in the wider right column. Polling runs
 * while the screen is visible.
 */
@Composable
fun PickupBoardScreen(
    pickupRepository: PickupRepository,
    announcementService: AnnouncementService,
    /** Passed to the header; null when signing out is not offered. */
    onSignOut: (() -> Unit)? = null,
) {
    // viewModel() returns the instance kept by the current owner, so the factory, and the
    // repository and service it captures, only matter on first creation; later calls reuse the
    // same view model.
    val viewModel: PickupBoardViewModel = viewModel(
        factory = PickupBoardViewModel.factory(pickupRepository, announcementService),
    )
    // Each new state emitted re-runs the parts of this screen that read uiState.
    val uiState by viewModel.uiState.collectAsState()

    // Hands the view model's start and stop over as method references, so the screen itself never
    // calls polling directly.
    PollWhileVisible(
        start = viewModel::startPolling,
        stop = viewModel::stopPolling,
    )

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ConsoleColors.background),
        verticalArrangement = Arrangement.Top,
    ) {
        // Falls back to "Pickup" while no restaurant name is known.
        BoardHeader(
            active = BoardKind.PICKUP,
            restaurantName = uiState.restaurantName ?: "Pickup",
            restaurantBranch = uiState.branch,
            onSignOut = onSignOut,
        )

        ConnectionBanner(connectionState = uiState.connectionState)

        // Branches are tried in order, so a disabled board shows its notice even while loading,
        // and the empty notice appears only once loading has ended with both lanes empty.
        when {
            // The board was disabled: show a notice instead of the lanes.
            uiState.connectionState == ConnectionState.DISABLED -> {
                CentredMessage(
                    title = "This board has been disabled",
                    subtitle = "Ask the restaurant to turn Pickup Board back on — " +
                        "it reconnects automatically.",
                    showSpinner = false,
                )
            }

            uiState.isLoading -> {
                CentredMessage(
                    title = "Connecting to the kitchen…",
                    subtitle = null,
                    showSpinner = true,
                )
            }

            // One empty lane alone does not reach this branch; the split layout is still shown and
            // that lane shows its own empty text.
            uiState.lanes.preparing.isEmpty() && uiState.lanes.ready.isEmpty() -> {
                CentredMessage(
                    title = "No orders right now",
                    subtitle = "Your number will appear here once your order is placed",
                    showSpinner = false,
                )
            }

            else -> {
                // The lanes share the width left after the 1dp divider in the ratio 1 : 1.9, so on
                // a 1921dp row the preparing lane gets about 662dp and the ready lane about
                // 1258dp.
                Row(
                    modifier = Modifier.fillMaxSize(),
                    verticalAlignment = Alignment.Top,
                ) {
                    PreparingZone(
                        orders = uiState.lanes.preparing,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                    )
                    // Full-height 1dp divider between the two lanes.
                    Box(
                        modifier = Modifier
                            .width(1.dp)
                            .fillMaxHeight()
                            .background(ConsoleColors.border),
                    )
                    ReadyZone(
                        orders = uiState.lanes.ready,
                        justReadyOrderNumbers = uiState.justReadyOrderNumbers,
                        modifier = Modifier
                            .weight(1.9f)
                            .fillMaxHeight(),
                    )
                }
            }
        }
    }
}

/** Left zone: Preparing — orders still being cooked. */
@Composable
private fun PreparingZone(
    orders: List<PickupOrder>,
    modifier: Modifier = Modifier,
) {
    // Padding is wider on the screen edge than by the divider; ReadyZone mirrors it.
    Column(
        modifier = modifier.padding(start = 44.dp, end = 28.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        ZoneLabel(title = "Preparing", count = orders.size, accent = ConsoleColors.laneCooking)
        // An empty preparing lane shows text in place of the grid, while the ready lane may still
        // hold cards.
        if (orders.isEmpty()) {
            Text(
                text = "Nothing cooking",
                modifier = Modifier.padding(top = 24.dp),
                style = MaterialTheme.typography.titleLarge,
                color = ConsoleColors.inkMuted,
            )
        } else {
            // Numerals scale with the zone's vmin, clamped to 28..78sp.
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                val numberSize = scaledSp(
                    vmin = vmin,
                    fraction = 0.11f,
                    minSp = 28f,
                    maxSp = 78f,
                )
                // Adaptive columns: as many as fit with each at least 150dp wide, sharing the
                // leftover width. Cards then take their height from the 1.6 width-to-height ratio,
                // so a 160dp-wide card is 100dp tall, with 72dp as the floor.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 150.dp),
                    contentPadding = PaddingValues(top = 20.dp, bottom = 36.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Order numbers are the item keys, so each number must appear only once per
                    // list, because lazy grids reject duplicate keys. The keys also let a card
                    // keep its state as the list reorders.
                    items(
                        orders,
                        key = { it.orderNumber },
                    ) { order ->
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 72.dp)
                                .aspectRatio(1.6f),
                            color = ConsoleColors.card,
                            shape = RoundedCornerShape(22.dp),
                        ) {
                            Box(
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // "tnum" asks the font for tabular figures, so every digit has the
                                // same width and numbers don't shift as they change.
                                Text(
                                    text = "#${order.orderNumber}",
                                    style = MaterialTheme.typography.displayMedium.copy(
                                        fontSize = numberSize,
                                        fontFeatureSettings = "tnum",
                                    ),
                                    color = ConsoleColors.laneCooking,
                                    fontWeight = FontWeight.ExtraBold,
                                )
                            }
                        }
                    }
                }
            } // BoxWithConstraints
        }
    }
}

/**
 * Right zone (the wider one): Ready — big-number cards. Instead of an adaptive
 * grid, the column count is chosen by [readyGridFit]: among 1..8 columns, the one
 * whose cards give the largest number is used.
 */
@Composable
private fun ReadyZone(
    orders: List<PickupOrder>,
    justReadyOrderNumbers: Set<Int>,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(start = 28.dp, end = 44.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        ZoneLabel(title = "Ready to collect", count = orders.size, accent = ConsoleColors.laneReady)
        // This check also guards maxOf below, which throws on an empty list.
        if (orders.isEmpty()) {
            Text(
                text = "No orders ready for pickup",
                modifier = Modifier.padding(top = 24.dp),
                style = MaterialTheme.typography.titleLarge,
                color = ConsoleColors.inkMuted,
            )
        } else {
            // The padding sits inside fillMaxSize, so maxWidth and maxHeight are measured after it
            // and match the space the grid can use.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 20.dp, bottom = 28.dp),
            ) {
                // digits is the character count of the longest number, so one long number sets the
                // size of every card.
                val fit = readyGridFit(
                    count = orders.size,
                    widthDp = maxWidth.value,
                    heightDp = maxHeight.value,
                    gapDp = READY_GAP_DP,
                    digits = orders.maxOf { it.orderNumber.toString().length },
                )
                // The grid uses the same gap as the fit and no content padding, so the rows, each
                // of the computed tile height, plus the gaps between them fill the available
                // height.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(fit.columns),
                    verticalArrangement = Arrangement.spacedBy(READY_GAP_DP.dp),
                    horizontalArrangement = Arrangement.spacedBy(READY_GAP_DP.dp),
                ) {
                    // Every card gets the same number size and height from the fit; only the
                    // just-ready flag differs from card to card.
                    items(
                        orders,
                        key = { it.orderNumber },
                    ) { order ->
                        ReadyCard(
                            order = order,
                            numberSizeSp = fit.numberSize,
                            tileHeightDp = fit.tileHeight,
                            isJustReady = order.orderNumber in justReadyOrderNumbers,
                        )
                    }
                }
            } // BoxWithConstraints
        }
    }
}

/**
 * Pick the column count (1..8) whose cards give the largest number. The number size
 * is capped by the card's width so the digits fit, and by half the card's height;
 * the chosen size is clamped to 28..190.
 */
internal fun readyGridFit(
    count: Int,
    widthDp: Float,
    heightDp: Float,
    gapDp: Float,
    digits: Int,
): ReadyGridFit {
    // This default is returned only if no column count yields a positive tile, for example in a
    // zero-width box.
    var best = ReadyGridFit(columns = 1, tileHeight = heightDp, numberSize = 28f)
    // Starts below any real size so that the first valid column count is always taken.
    var bestSize = -1f
    // Worked example: 5 orders, 1000×600dp, 16dp gap, 3 digits. One column gives size 53.6
    // (limited by height), two give 94.7, and three give 146 (tiles 322.7×292dp, height limit 146
    // against width limit 160.6). Four give 115 (limited by width), and five and up shrink
    // further. The result is 3 columns, tile height 292 and size 146.
    for (cols in 1..8) {
        // Ceiling division gives the rows needed for count cards; more columns than cards gives
        // one row with some columns empty.
        val rows = (count + cols - 1) / cols
        // Width per column after the gaps between columns are taken off.
        val tileW = (widthDp - gapDp * (cols - 1)) / cols
        val tileH = (heightDp - gapDp * (rows - 1)) / rows
        if (tileW <= 0f || tileH <= 0f) continue
        // The number is limited to half the tile height.
        val hBig = 0.50f * tileH
        // Width limit: 24dp is taken off the tile width, then the rest is divided by 0.62 of the
        // size per digit; a digit count below 1 is treated as 1.
        val wBig = (tileW - 24f) / (digits.coerceAtLeast(1) * 0.62f)
        val size = minOf(hBig, wBig)
        // The strict comparison keeps the fewer columns on a tie, and comparing the unclamped size
        // means the clamp never hides a better fit.
        if (size > bestSize) {
            bestSize = size
            // Only the stored number size is clamped, not tileHeight, so a size clamped to 190 can
            // be less than half a tall tile.
            best = ReadyGridFit(columns = cols, tileHeight = tileH, numberSize = size.coerceIn(28f, 190f))
        }
    }
    return best
}

/**
 * A ready card: the card surface with the number in the foreground colour, unless
 * the order is in `justReady`, when the whole card turns to the ready colour with a
 * white number and pulses. The customer's name shows beneath the number only when
 * the card is tall enough.
 */
@Composable
internal fun ReadyCard(
    order: PickupOrder,
    numberSizeSp: Float,
    tileHeightDp: Float,
    isJustReady: Boolean,
) {
    // Card surface at rest; a solid ready-coloured surface with a white number on
    // the just-ready flash. The colours crossfade.
    // Crossfades over 400ms both into and out of the just-ready fill.
    val cardColor by animateColorAsState(
        targetValue = if (isJustReady) ConsoleColors.laneReady else ConsoleColors.card,
        animationSpec = tween(durationMillis = 400),
        label = "readyFill",
    )
    // These are not animated, so the number and name colours switch at once while the fill takes
    // 400ms.
    val numberColor = if (isJustReady) Color.White else ConsoleColors.foreground
    val nameColor = if (isJustReady) Color.White.copy(alpha = 0.85f) else ConsoleColors.mutedForeground

    // Infinite pulse on the whole card; it only moves while the card is just ready.
    val infiniteTransition = rememberInfiniteTransition(label = "readyPulse")
    // When the card is not just ready, both ends are 1.0 and the scale holds at 1. When it is just
    // ready, the scale swings from 1.0 to 1.035 and back, 700ms each way. A change of isJustReady
    // retargets the running animation.
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 1.0f,
        targetValue = if (isJustReady) 1.035f else 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 700),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "readyPulseScale",
    )

    // The border is removed during the flash so the solid fill reaches the edge.
    val borderStroke = BorderStroke(
        width = if (isJustReady) 0.dp else 1.dp,
        color = if (isJustReady) Color.Transparent else ConsoleColors.border,
    )
    // graphicsLayer scales the drawn card around its centre without changing the layout, so the
    // pulse never pushes its neighbours; 1.035 on a 292dp tile adds about 10dp of height.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .height(tileHeightDp.dp)
            .graphicsLayer { scaleX = pulseScale; scaleY = pulseScale },
        color = cardColor,
        shape = RoundedCornerShape(22.dp),
        border = borderStroke,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // maxLines = 1 keeps a number that is too wide from wrapping onto a second line.
            Text(
                text = "${order.orderNumber}",
                style = MaterialTheme.typography.displayLarge.copy(
                    fontSize = numberSizeSp.sp,
                    fontFeatureSettings = "tnum",
                ),
                color = numberColor,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
            // The customer's name, quiet, beneath the big number — only when the
            // card has room for it below the number.
            if (order.customerName.isNotBlank() &&
                tileHeightDp >= numberSizeSp * 1.2f + 44f
            ) {
                // With a number size of 146, the tile must be at least 219.2dp tall, so the 292dp
                // tile from the fit example shows the name.
                Spacer(Modifier.height(4.dp))
                // The name is cut with an ellipsis on one line rather than wrapping inside the
                // fixed-height card.
                Text(
                    text = order.customerName.uppercase(),
                    style = MaterialTheme.typography.titleMedium,
                    color = nameColor,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** Zone label: accent dot, title and count pill. */
@Composable
private fun ZoneLabel(title: String, count: Int, accent: Color) {
    // Dot, title and count pill sit in one row, 12dp apart and centred vertically.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            modifier = Modifier
                .size(14.dp)
                .clip(CircleShape)
                .background(accent),
        )
        Text(
            text = title.uppercase(),
            style = MaterialTheme.typography.titleLarge,
            color = ConsoleColors.mutedForeground,
            fontWeight = FontWeight.Bold,
        )
        // RoundedCornerShape(50) rounds each corner by 50 percent, which makes a pill whatever the
        // width of the count.
        Surface(
            color = ConsoleColors.secondary,
            shape = RoundedCornerShape(50),
        ) {
            Text(
                text = "$count",
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                style = MaterialTheme.typography.titleSmall,
                color = ConsoleColors.mutedForeground,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/** Centred message block (disabled / loading / empty). */
@Composable
internal fun CentredMessage(title: String, subtitle: String?, showSpinner: Boolean) {
    // Fills the space below the header and banner and centres its block both ways.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The screen passes true only for the loading state.
            if (showSpinner) {
                CircularProgressIndicator(
                    modifier = Modifier.size(52.dp),
                    color = ConsoleColors.primary,
                )
            }
            Text(
                text = title,
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold,
                color = ConsoleColors.mutedForeground,
                textAlign = TextAlign.Center,
            )
            // A null subtitle drops the line entirely, and with it one 20dp gap.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.titleMedium,
                    color = ConsoleColors.inkMuted,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
