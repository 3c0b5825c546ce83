/*
 * Holds one lazily created instance that turns the calculation engines from CalcSummery into a
 * dependency graph, keyed by each engine's simple class name. On construction it gathers every
 * engine's node dependencies, wraps each engine in a NodeTask with those dependencies, and hands
 * the task map to TaskGraph. Later callers query that graph for topological orders and cycle
 * checks, or ask for the name-to-engine mapping.
 */
package kd.taxc.tccit.business.graph;

import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.tccit.business.calc.impl.CalcSummery;
import kd.taxc.tccit.formplugin.account.AbstractEngine;

/**
 * 构建年度申报表节点并生成图
 */
public class BuilderYearEngineGraphService {
	     /***
	      *  nodeTaskMap:   key:   pluginName
	      *                 value:   NodeTask 节点
	      * **/
		private Map<String, NodeTask> nodeTaskMap = Maps.newConcurrentMap();
		/**
		 * 单例模式
		 */
		private static BuilderYearEngineGraphService instance = null;
		private TaskGraph taskGraph = new TaskGraph();
		private CalcSummery calcSummery = new CalcSummery();
		
		/**
		 * Field initializers run before this body, so calcSummery, nodeTaskMap and taskGraph
		 * already exist when the graph is built here.
		 */
		private BuilderYearEngineGraphService() {  
			Map<String,List<String>> allDependentOn = getAllDependentOn( );
			buildGraph(allDependentOn);
		}
		
		public TaskGraph getTaskGraph() { return taskGraph;}
		/** 获取单例对象*/
		public static synchronized BuilderYearEngineGraphService getInstance() {
			// Synchronized so that concurrent first calls build the graph only once.
			if (instance == null) {
				instance = new BuilderYearEngineGraphService();
			}
			return instance;
		}
		/** 获取所有节点依赖关系 */
		public final Map<String,List<String>> getAllDependentOn( ) {
			Map<String,List<String>> map = new HashMap<>(16);
			List<IEngine> engines = calcSummery.getEngines();
			for (IEngine engine : engines) {
				// Every engine must be an AbstractEngine, or the cast throws. When two engines
				// report the same node, putAll keeps the entry from the later engine.
				Map<String, List<String>> dependents = ((AbstractEngine)engine).getNodeDependentOn();
				map.putAll(dependents);
			}
			return map;
		}
		/** 计算各个节点形成节点任务，并加入到节点集合*/
		public final void buildGraph(Map<String,List<String>> allDependendOn) {
			List<IEngine> engines = calcSummery.getEngines();
			for (IEngine engine : engines) {
				String pluginName = engine.getClass().getSimpleName();
				List<String> dependent = allDependendOn.get(pluginName);
				// An engine with no dependency entry still becomes a node, with no dependencies.
				if(dependent==null) {
					NodeTask nodeTask = new NodeTask(pluginName);
					nodeTaskMap.put(pluginName, nodeTask);
					continue;
				}
				NodeTask nodeTask = new NodeTask(pluginName);
				dependent.stream().forEach(s->nodeTask.addDependence(s));
				nodeTaskMap.put(pluginName, nodeTask);
			}
			taskGraph.parseNodeTasksToGraph(nodeTaskMap);
		}
		/**
		 * 根据节点获取节点拓扑排序列表 
		 * */
		public List<String> getTopologicallys(String nodeId){
			
			// Looks the node up by simple class name and asks the graph for its topological order.
			return  taskGraph.getTopologicallys(nodeTaskMap.get(nodeId));
		}
		/** 
		 * 判断节点是否有向无环图
		 * */
		public boolean isDAGraph() {
			return taskGraph.isDAGraph();
		}
		public List<String> getTopologicalSortList() {
			return taskGraph.getTopologicalSortList();
		}
		/** 打印所有节点依赖关系*/
		public void printAllDependentOn() {
			 taskGraph.printAllDependentOn();
		}
		/** 节点名称与插件映射关系 */
		public Map<String,IEngine> getYearEnginePluginMapper(){
			List<IEngine> engines = calcSummery.getEngines();
			// When engines share a simple class name, only the first in list order is kept,
			// because the merge function returns the existing value.
			Map<String, IEngine> pluginMapping = engines.stream().collect(Collectors.toMap(s->s.getClass().getSimpleName(), s->s,(existing,replacement)->existing ));
			return pluginMapping;
		}
}
