package com.draratro.scalar.lib.ddclient;

/**
 * One action of a device's Web API, as ApiListNotify.onFindApi reports it.
 */
public class WebApiAction {
}
