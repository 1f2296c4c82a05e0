/*
 * An empty abstract type that declares no fields or methods.
 */
package com.telriria.trackingservice.dto;

public abstract class AbstractPayload {
}
