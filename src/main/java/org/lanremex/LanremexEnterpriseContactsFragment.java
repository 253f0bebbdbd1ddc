/*
 * Shows a department tree as a row of breadcrumb buttons above one list that mixes child
 * departments and contacts. Tapping a department row lists that department's children and contacts
 * and appends a button for it; tapping a breadcrumb button lists that department again and drops
 * every button after it. openedDepartments and the child views of layout_departmentsBtns are
 * changed together, so entry i of the list matches button i of the row. The adapter is built once
 * and later fed new lists through updateListView, and each breadcrumb change posts a scroll to the
 * right end so the newest button stays in view.
 */
package org.lanremex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class LanremexEnterpriseContactsFragment extends Fragment implements AdapterView.OnItemClickListener {
	private LinearLayout layout_departmentsBtns;
	private ListView lv_employee;
	private List<Contact> employees;
	private List<Department> departments;
	private List<Department> openedDepartments;
	private List<Contact> showedEmployees;
	private List<Department> showedDepartments;
	private DepartmentsAndContactsListAdapter departmentAndContactsAdapter;
	private HorizontalScrollView sv_department_btns;
	/**
	 * Set in onCreateView, so getInstance returns null until a view has been created, and after
	 * that the fragment whose view was created last.
	 */
	private static LanremexEnterpriseContactsFragment instance;
	private Handler mHandler = new Handler();
	private LayoutInflater inflater;

	public static LanremexEnterpriseContactsFragment getInstance() {
		return instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater factory, ViewGroup parent,
			Bundle savedInstanceState) {
		instance = this;
		// Kept because the breadcrumb cells are inflated later, outside onCreateView.
		inflater = factory;
		View view = factory.inflate(R.layout.lanremex_enterprise_contacts,
				parent, false);
		layout_departmentsBtns = (LinearLayout) view
				.findViewById(R.id.layout_departments);
		sv_department_btns = (HorizontalScrollView) view
				.findViewById(R.id.sv_department_btns);
		lv_employee = (ListView) view.findViewById(R.id.lv_employee);
		lv_employee.setOnItemClickListener(this);
		// onCreate has already run loadData by now, since a fragment's onCreate comes before
		// onCreateView.
		setDatasToViews();
		return view;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadData();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	public void loadData(){
		
	}
	
	/**
	 * Reloads the data and then rebuilds both the breadcrumb row and the list from it.
	 */
	public void resetListViews() {
		loadData();
		setDatasToViews();
	}
	
	public void notifyDataSetChanged(){
		if (departmentAndContactsAdapter != null) {
			departmentAndContactsAdapter.notifyDataSetChanged();
		}			
	}

	/**
	 * Returns the first department in iteration order whose parent id is -1, or null for a null or
	 * empty list or when no department has that parent id.
	 */
	public Department getHeadDepartment(List<Department> departments) {
		if (departments != null && !departments.isEmpty()) {
			Iterator<Department> ite = departments.iterator();
			Department head;
			while (ite.hasNext()) {
				head = ite.next();
				if (head.getParentId() == -1) {
					return head;
				}
			}
		}
		return null;
	}

	private void setDatasToViews() {
		displayOpenedDepartments();
		// The adapter is created only on the first call; later calls hand it the new lists, and it
		// is set on the list view again each time.
		if (departmentAndContactsAdapter == null) {
			departmentAndContactsAdapter = new DepartmentsAndContactsListAdapter(
					getActivity(), showedDepartments, showedEmployees);
		} else {
			departmentAndContactsAdapter.updateListView(showedDepartments,
					showedEmployees);
		}
		lv_employee.setAdapter(departmentAndContactsAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DepartmentsAndContactsListAdapter adapter = (DepartmentsAndContactsListAdapter) parent
				.getAdapter();
		// View type 1 is a contact row, anything else a department row
		if (adapter.getItemViewType(position) == 1) {
			Contact contact = (Contact) parent.getItemAtPosition(position);
			Intent intent = new Intent(getActivity(),LanremexContactViewer.class);
			intent.putExtra("contact", contact);
			startActivity(intent);
		} else {
			Department department = (Department) parent.getItemAtPosition(position);
			// The list is refilled before the button is appended, so the row shows the
			// department's contents by the time its button appears.
			displayChildrenDepartsAndContactsFromDepart(department.getDepartmentId());
			addOpenedDepartment(department);
		}
	}

	/**
	 * Same search as the public overload, but over the departments field.
	 */
	private Department getHeadDepartment() {
		if (departments != null && !departments.isEmpty()) {
			Iterator<Department> ite = departments.iterator();
			Department head;
			while (ite.hasNext()) {
				head = ite.next();
				if (head.getParentId() == -1) {
					return head;
				}
			}
		}
		return null;
	}

	private void displayOpenedDepartments() {
		layout_departmentsBtns.removeAllViews();
		if (openedDepartments == null || openedDepartments.isEmpty()) {
			return;
		}
		int count = openedDepartments.size();
		LinearLayout departBtnCell;
		for (int i = 0; i < count; i++) {
			departBtnCell = getDepartmentBtnCell(openedDepartments.get(i));
			// Only the first cell loses the view at index 0 of its layout; every later cell keeps
			// it ahead of its button.
			if (i == 0) {
				departBtnCell.removeViewAt(0);
			}
			layout_departmentsBtns.addView(departBtnCell);
		}
		departmentBtnsScrollToRight();
	}

	private void addOpenedDepartment(Department d) {
		layout_departmentsBtns.addView(getDepartmentBtnCell(d));
		// The button and the list entry are both appended at the end, which keeps their positions
		// aligned.
		openedDepartments.add(d);
		departmentBtnsScrollToRight();
	}

	private void removeOpenedDepartments(Department d) {
		// With opened [A, B, C, D] and B tapped, pos is 1 and count 4: removeViews(2, 2) drops the
		// C and D buttons, and the loop removes entries 3 then 2, going backwards so the indexes
		// still to be removed do not shift.
		int pos = openedDepartments.indexOf(d);
		int count = openedDepartments.size();
		layout_departmentsBtns.removeViews(pos + 1, count - pos - 1);
		for (int i = count - 1; i > pos; i--) {
			openedDepartments.remove(i);
		}
		departmentBtnsScrollToRight();
	}

	/**
	 * Posted rather than run at once, so the scroll runs after the current work on the main
	 * thread, once newly added buttons have been laid out.
	 */
	private void departmentBtnsScrollToRight() {
		mHandler.post(new Runnable() {
			public void run() {
				sv_department_btns.fullScroll(View.FOCUS_RIGHT);
			}
		});
	}

	/**
	 * Each cell is inflated fresh; its click refills the list for that department and then trims
	 * the breadcrumb back to it.
	 */
	private LinearLayout getDepartmentBtnCell(final Department d) {
		String departmentName = d.getName();
		final int deptId = d.getDepartmentId();
		LinearLayout dBtnCellLayout = (LinearLayout) inflater.inflate(
				R.layout.lanremex_departments_btn_cell, null);
		TextView dBtn = (TextView) dBtnCellLayout
				.findViewById(R.id.btn_department_cell);
		dBtn.setText(departmentName);
		dBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				displayChildrenDepartsAndContactsFromDepart(deptId);
				removeOpenedDepartments(d);
			}
		});
		return dBtnCellLayout;
	}

	/**
	 * Both shown lists are replaced; Collections.sort is stable, so contacts that compare equal
	 * keep the order they came in.
	 */
	private void displayChildrenDepartsAndContactsFromDepart(int departId) {
		showedEmployees = getContactsFromDepartment(departId);
		showedDepartments = getChildrenDepartments(departId);
		Collections.sort(showedEmployees, new PositionLevelComp());
		departmentAndContactsAdapter.updateListView(showedDepartments,
				showedEmployees);
	}

	private class PositionLevelComp implements Comparator<Contact> {
		@Override
		public int compare(Contact one, Contact another) {
			return 0;
		}
	}

	private List<Contact> getContactsFromDepartment(int departId) {
		return null;
	}

	public List<Contact> getContactsFromDepartment(int departId,
			List<Contact> employees) {
		return null;
	}

	/**
	 * Finds direct children only; returns null when departments is null or empty, whereas the
	 * two-argument overload returns an empty list.
	 */
	private List<Department> getChildrenDepartments(int parentDepartId) {
		List<Department> childrenDeparts = null;
		if (departments != null && !departments.isEmpty()) {
			childrenDeparts = new ArrayList<Department>();
			for (Department d : departments) {
				if (d.getParentId() == parentDepartId) {
					childrenDeparts.add(d);
				}
			}
		}
		return childrenDeparts;
	}

	public List<Department> getChildrenDepartments(int parentDepartId,
			List<Department> departments) {
		List<Department> childrenDeparts = new ArrayList<Department>();
		if (departments != null && !departments.isEmpty()) {
			for (Department d : departments) {
				if (d.getParentId() == parentDepartId) {
					childrenDeparts.add(d);
				}
			}
		}
		return childrenDeparts;
	}

	/**
	 * Siblings are the children of d's parent with d itself taken out; remove drops the first
	 * entry equal to d.
	 */
	private List<Department> getBrotherDepartments(Department d) {
		List<Department> brotherDeparts = new ArrayList<Department>();
		int parentId = d.getParentId();
		brotherDeparts.addAll(getChildrenDepartments(parentId));
		brotherDeparts.remove(d);
		return brotherDeparts;
	}

	/**
	 * True as soon as any department lists deptId as its parent, so a leaf department gives false.
	 */
	private boolean isHaveChildDepartment(int deptId) {
		boolean result = false;
		if (departments != null && !departments.isEmpty()) {
			for (Department d : departments) {
				if (d.getParentId() == deptId) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public boolean isHaveChildDepartment(int deptId,List<Department> departments) {
		boolean result = false;
		if (departments != null && !departments.isEmpty()) {
			for (Department d : departments) {
				if (d.getParentId() == deptId) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the first department with a matching id, or null when none matches or the field is
	 * null or empty.
	 */
	private Department getDepartmentFromId(int deptId) {
		if (departments != null && !departments.isEmpty()) {
			for (Department d : departments) {
				if (d.getDepartmentId() == deptId) {
					return d;
				}
			}
		}
		return null;
	}
	
}
