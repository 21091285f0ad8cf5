// Stand-in for the engine's CTL AST node CLVFLiteral: token kind (TransformLangParserConstants) and image;
// the type follows the kind. A string literal's image is its decoded content.
package org.aldetec.ctl.ASTnode;

import org.aldetec.ctl.NavigatingVisitor;
import org.aldetec.ctl.TransformLangParserConstants;

public class CLVFLiteral extends SimpleNode {

	private int tokenKind;
	private String valueImage;

	public void setValue(int tokenKind, String image) {
		this.tokenKind = tokenKind;
		this.valueImage = image;
		setType(TransformLangParserConstants.literalType(tokenKind, image));
	}

	public int getTokenKind() {
		return tokenKind;
	}

	public String getValueImage() {
		return valueImage;
	}

	@Override
	public Object jjtAccept(NavigatingVisitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
