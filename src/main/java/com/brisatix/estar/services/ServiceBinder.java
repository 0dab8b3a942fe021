package com.brisatix.estar.services;

import android.os.Binder;

/**
 * A class to extend the Binder object for EStarService.
 */
public class ServiceBinder extends Binder {
	/**
	 * Lets a bound client reach the EstarService instance directly; it is set once at
	 * construction.
	 */
	final EstarService service;

	public ServiceBinder(EstarService service) {
		this.service = service;
	}
}
