package com.welromex.dbs.tv.ui.pickup

/** Colunas, altura do card e tamanho do numero do grid de prontos. */
data class ReadyGridFit(
    val columns: Int,
    val tileHeight: Float,
    val numberSize: Float,
)
