package com.dalvato.app.service;

import com.dalvato.service.DeviceService;

/**
 * The application's service: hosts the components configured in res/xml/servicefactory.xml.
 */
public class BackupService extends DeviceService {
}
