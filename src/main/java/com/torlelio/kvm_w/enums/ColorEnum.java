/*
 * Lists the fixed set of colour names used as enum constants.
 */
package com.torlelio.kvm_w.enums;

public enum ColorEnum
{
    RED,BLUE,GREEN,YELLOW,PINK,CYAN,WHITE;
}
