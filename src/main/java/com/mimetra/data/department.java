/*
 * Plain holder for one department's fields, with DeptID kept as text.
 */
package com.mimetra.data;

/**
 * 部门信息
 */
public class department {
    public String  DeptID;
    public String DeptNo;
    public String DeptName ;
    public String ParentDept ;
    public String ShortName ;
}
