package com.melrinia.ui;

class TreeNode2 {
	private final int position;

	private NodePayload payload;

	private int depth;

	private String label;

	private boolean selected;

	final ImportDialog owner;

	public TreeNode2(ImportDialog dlg, int position, String label) {
		this.owner = dlg;
		// -1 marks a depth not yet assigned.
		this.setDepth(-1);
		this.position = position;
		setLabel(label);
	}

	public NodePayload getPayload() {
		return payload;
	}

	/**
	 * A string is wrapped in a new NodePayload bound to the owning dialog; null clears the
	 * payload.
	 */
	public void setPayload(String payload) {
		if (payload == null)
			this.payload = null;
		else
			this.payload = new NodePayload(owner, payload);
	}

	public void setPayload(NodePayload payload) {
		this.payload = payload;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getPosition() {
		return position;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}
}
