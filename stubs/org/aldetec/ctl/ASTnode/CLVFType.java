// Stand-in for the engine's CTL AST node CLVFType: a type in a declaration; a record type prints as its metadata name.
package org.aldetec.ctl.ASTnode;

import org.aldetec.ctl.NavigatingVisitor;
import org.aldetec.ctl.data.TLType;

public class CLVFType extends SimpleNode {

	private String metadataName;

	public CLVFType(TLType type) {
		setType(type);
	}

	public String getMetadataName() {
		return metadataName;
	}

	public void setMetadataName(String metadataName) {
		this.metadataName = metadataName;
	}

	@Override
	public Object jjtAccept(NavigatingVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
