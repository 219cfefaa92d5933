package ru.torteza.operation;

import java.util.LinkedList;
import java.util.List;

/**
 * Групповая операция: одна оплата нескольких платежей (дочерних операций) одной услуги. Поля
 * группы описывают оплату в целом, данные формы берутся из первой дочерней операции.
 */
public class GroupOperation extends Operation {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set, or until copied from a group that has children. The setter stores the given
	 * list itself.
	 */
	private List<ChildOperation> childOperations;
	/** Все платежи группы печатаются одним чеком */
	private boolean singleCheck;

	public GroupOperation() {
	}

	/**
	 * Копия операции. Если копируется групповая операция, список дочерних операций копируется
	 * (сами дочерние операции общие), иначе он остаётся пустым (null).
	 */
	public GroupOperation(Operation o) {
		super(o);
		if (o instanceof GroupOperation) {
			GroupOperation go = (GroupOperation) o;
			// When the source is a plain Operation, singleCheck stays false and the child list
			// stays null.
			this.singleCheck = go.singleCheck;
			if (go.childOperations != null) {
				// A new list, so adding or removing children in the copy leaves the source group
				// unchanged.
				this.childOperations = new LinkedList<ChildOperation>(go.childOperations);
			}
		}
	}

	public List<ChildOperation> getChildOperations() {
		return childOperations;
	}

	public void setChildOperations(List<ChildOperation> childOperations) {
		this.childOperations = childOperations;
	}

	public boolean isSingleCheck() {
		return singleCheck;
	}

	public void setSingleCheck(boolean singleCheck) {
		this.singleCheck = singleCheck;
	}

	@Override
	public String toString() {
		return super.toString() + "[children=" + childOperations + "]";
	}
}
