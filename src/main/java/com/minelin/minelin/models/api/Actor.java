/*
 * Holder of an int id and three package-private text fields.
 */
package com.minelin.minelin.models.api;

public class Actor {
    int id;
    String name, charactor_name, profile_path;
}
