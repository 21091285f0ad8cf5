// Stand-in for the engine class org.aldetec.util.JAXBContextProvider: JAXB contexts cached per class set.
package org.aldetec.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class JAXBContextProvider {

	private static final JAXBContextProvider INSTANCE = new JAXBContextProvider();

	private final Map<List<Class<?>>, JAXBContext> contexts = new ConcurrentHashMap<>();

	public static JAXBContextProvider getInstance() {
		return INSTANCE;
	}

	public JAXBContext getContext(Class<?>... classes) throws JAXBException {
		List<Class<?>> key = Arrays.asList(classes);
		JAXBContext context = contexts.get(key);
		if (context == null) {
			context = JAXBContext.newInstance(classes);
			contexts.putIfAbsent(key, context);
		}
		return context;
	}
}
