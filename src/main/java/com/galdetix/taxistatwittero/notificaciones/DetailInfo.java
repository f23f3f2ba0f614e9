/*
 * Plain holder of one child row. Both fields start null, and sequence is kept as a String, which
 * MyExpandableAdapter shows as "sequence. name".
 */
package com.galdetix.taxistatwittero.notificaciones;

/**
 * Un texto de notificación dentro de su grupo, con su número de orden.
 */
public class DetailInfo {
	private String sequence;
	private String name;

	public String getSequence() {
		return sequence;
	}

	public void setSequence(String sequence) {
		this.sequence = sequence;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
