package com.velvitor

/**
 * Top-level constant, so any code in com.velvitor refers to it unqualified.
 */
const val SIGN_IN = 10
