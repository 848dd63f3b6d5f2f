/*
 * Alias so a player holder can be named as a player handle.
 */
package players

typealias PlayerHandle = player.PlayerHolder
