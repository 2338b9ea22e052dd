/*
 * Stand-in for the aromatization methods of the structure search toolkit, which no registry
 * serves.
 */
package com.beldetia.search;

public enum AromatizationMethod {
    GENERAL
}
