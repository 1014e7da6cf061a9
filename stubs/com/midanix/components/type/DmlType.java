// Stand-in for the maker's Midanix Swing components library (com.midanix.components), not served by any registry:
// kind of change recorded in the audit tables (column dml_type IN ('DELETE', 'INSERT', 'UPDATE'), stored by name).
package com.midanix.components.type;

public enum DmlType {
	INSERT, UPDATE, DELETE
}
