package com.tapjoy;

/** Stand-in for Tapjoy's TJActionRequest (a purchase or reward request of a placement). */
public interface TJActionRequest {
}
