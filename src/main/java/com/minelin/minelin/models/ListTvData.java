package com.minelin.minelin.models;

/**
 * A channel of the player's category list. Only PlayerCategoryTvClickListener names it.
 */
public class ListTvData {
}
