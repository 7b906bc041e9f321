@file:JvmName("PickupRepositoryKt")

package com.welromex.dbs.tv.data.repo

import retrofit2.HttpException

/**
 * Only HTTP 403 counts; other HTTP codes and network errors count as ordinary failures.
 */
internal fun Throwable.isModuleDisabledResponse(): Boolean =
    this is HttpException && code() == 403
