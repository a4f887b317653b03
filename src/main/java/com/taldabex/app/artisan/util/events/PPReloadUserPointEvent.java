/*
 * Empty event class: its type alone is the signal, since it carries no data.
 */
package com.taldabex.app.artisan.util.events;

public class PPReloadUserPointEvent {
}
