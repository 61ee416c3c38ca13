/*
 * Tree visitor that, on entering each node that is a CertificateNode, asks the filter whether to
 * accept it against the fixed root node and appends accepted nodes to the shared list; leaving a
 * node does nothing.
 */
package com.melrinia.crl;

class CertificateCollector implements TreeVisitor {
    private final CertificateNode root;
    private final CertificateNodeList collected;
    private final CertificateNodeFilter filter;
    
    CertificateCollector(CertificateNode root, CertificateNodeList collected, 
    	CertificateNodeFilter filter) {
    	this.root = root;
    	this.collected = collected;
    	this.filter = filter;
    }
    
    public void enter(TreeNode loc, int level) {
    	if (loc instanceof CertificateNode) {
    		CertificateNode cert = (CertificateNode)loc;
    		
    		if (filter.accept(root, cert))
    			collected.add(cert);
    	}
    }
    
    public void leave(TreeNode loc, int level) {
    }

}
