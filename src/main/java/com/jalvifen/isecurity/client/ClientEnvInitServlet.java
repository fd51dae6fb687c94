package com.jalvifen.isecurity.client;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * This servlet will initialize 'iSecurity' client module. This servlet will create and maintain a ClientEnv for client
 * application use. 'ClientEnv' is a unique interface to command all 'iSecurity' clients, connections was encapsulated
 * into this class.
 */

public class ClientEnvInitServlet extends HttpServlet {
	public ClientEnvInitServlet() {
		super();
		try {
			// Calling a static member forces ClientEnv's static initializer to run here. That
			// loads the configuration and builds the pools when the servlet is created, not on
			// first use.
			ClientEnv.getCheckPoolInterval();
		} catch (Exception e) { // ignore when got exception
		}
	}

	public void init(ServletConfig config) throws ServletException {
	}

	public void destroy() {
		try {
			// This releases every pooled connection when the container unloads the servlet.
			ClientEnv.close();
		} catch (Exception e) {
		}
	}
}
