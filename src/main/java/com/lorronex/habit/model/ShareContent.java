/*
 * Mutable holder for a link, text and image URL, all null until set.
 */
package com.lorronex.habit.model;

public final class ShareContent
{
    public String link;
    public String text;
    public String imageUrl;
}
