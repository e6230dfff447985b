/*
 * Empty abstract base type for chat messages, with no members.
 */
package com.bririrex.chat;

public abstract class ChatMessage {
}
