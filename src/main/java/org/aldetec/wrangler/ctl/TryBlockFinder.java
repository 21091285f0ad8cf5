package org.aldetec.wrangler.ctl;

import org.aldetec.ctl.ASTnode.CLVFBlock;
import org.aldetec.ctl.ASTnode.CLVFStart;
import org.aldetec.ctl.ASTnode.CLVFTryCatchStatement;
import org.aldetec.ctl.NavigatingVisitor;

/**
 * A simple visitor which searches for a "try" clause in the code and
 * returns a pointer to the first such block. If nested try-catch structures are present, only outermost gets returned.
 *
 */
public class TryBlockFinder extends NavigatingVisitor {
	private CLVFBlock firstTryBlock;
	
	@Override
	public Object visit(CLVFTryCatchStatement node, Object data) {
		if (firstTryBlock == null) {
			// The first child of a try-catch statement is cast to the try block. Only the first
			// one found is kept.
			firstTryBlock = (CLVFBlock) node.jjtGetChild(0);
		}

		// don't go deeper
		return null;
	}
	
	/**
	 * Returns null when the code has no try statement.
	 */
	public static CLVFBlock getFirstTryBlock(CLVFStart start) {
		TryBlockFinder finder = new TryBlockFinder();
		start.jjtAccept(finder, null);
		
		return finder.firstTryBlock;
	}

}
