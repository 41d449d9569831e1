/*
 * Declares an empty favourites record type with no fields or behaviour.
 */
package ru.zendevia.android.Transport.data;

public class FavoritesRecord {
}
