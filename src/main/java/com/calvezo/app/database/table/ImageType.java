/*
 * Because rows hold the constant name, renaming a constant stops older rows from reading back.
 */
package com.calvezo.app.database.table;

/**
 * Kind of a recording image row; stored by constant name.
 */
public enum ImageType {
    CHANNEL_LOGO,
    POSTER
}
