/*
 * A read-only department record with id, parent id and name; the parent ids link departments into
 * a tree.
 */
package org.lanremex;

/**
 * 部门. A head department has parent id -1.
 */
public class Department {
	private int departmentId;
	private int parentId;
	private String name;

	public int getDepartmentId() {
		return departmentId;
	}

	public int getParentId() {
		return parentId;
	}

	public String getName() {
		return name;
	}
}
