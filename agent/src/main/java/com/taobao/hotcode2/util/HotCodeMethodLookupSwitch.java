/*
 * Collects switch cases, each pairing an int key with its own new ASM Label and some method info,
 * then builds parallel sorted arrays for a lookupswitch instruction. The first call to getKeys or
 * getLabels sorts the cases by key and fills both arrays so that keys[i] and labels[i] belong to
 * the same case. Add every case before reading keys or labels, because later additions do not
 * update the cached arrays.
 */
package com.taobao.hotcode2.util;

import com.taobao.hotcode2.structure.HotCodeMethod;
import com.taobao.hotcode2.third.party.lib.org.objectweb.asm.Label;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * @Destription: 按方法索引构建lookupswitch指令所需的有序键和对应的Label
 */
public class HotCodeMethodLookupSwitch {

	private List<MethodCase> cases = new ArrayList<MethodCase>();
	
	/**
	 * Set once sort has run; after that, getKeys and getLabels return the cached arrays as they
	 * are.
	 */
	private boolean isSorted = false;
	
	private int[] keys = null;
	
	private Label[] labels = null;
	
	public HotCodeMethodLookupSwitch(){}
	
	/**
	 * @param methods 每个方法按其方法索引生成一个case
	 */
	public HotCodeMethodLookupSwitch(Set<HotCodeMethod> methods){
		
		for(HotCodeMethod method : methods){
			// The key comes from HotCodeUtil.getMethodIndex applied to the method's name and
			// descriptor.
			this.cases.add(new MethodCase(HotCodeUtil.getMethodIndex(method.getName(), method.getDesc()), new Label(), method));
		}
	}
	
	public void addMethodCase(int methodIndex, Object methodInfo){
		this.cases.add(new MethodCase(methodIndex, new Label(), methodInfo));
	}
	
	public List<MethodCase> getMethodCases(){
		return this.cases;
	}
	
	public int[] getKeys(){
		if(!this.isSorted){
			sort();
		}
		return this.keys;
	}
	
	public Label[] getLabels(){
		if(!this.isSorted){
			sort();
		}
		return this.labels;
	}
	
	/**
	 * This sorts the list that getMethodCases returns, so that list is in key order afterwards.
	 * Equal keys keep their insertion order, because Collections.sort is stable.
	 */
	private void sort(){
		Collections.sort(this.cases);
		this.keys = new int[this.cases.size()];
		this.labels = new Label[this.cases.size()];
		
		for(int i = 0; i < this.cases.size(); i++){
			// Both values are read from the same case, which keeps each key aligned with its
			// label.
			this.keys[i] =  this.cases.get(i).getIndex();
			this.labels[i] = this.cases.get(i).getLabel();
		}
		
		this.isSorted = true;
	}
	
	public static class MethodCase implements Comparable<MethodCase>{
		
		private int index;
		
		private Label label;
		
		private Object methodInfo;
		
		public MethodCase(int index, Label label, Object methodInfo){
			
			this.index = index;
			this.label = label;
			this.methodInfo = methodInfo;
		}

		public int getIndex() {
			return index;
		}

		public Label getLabel() {
			return label;
		}

		public Object getMethodInfo() {
			return methodInfo;
		}

		@Override
		public int compareTo(MethodCase o2) {
			if(this.index < o2.index){
				return -1;
			}else if(this.index > o2.index){
				return 1;
			}
			return 0;
		}
		
		
	}
}
