/*
 * Downloads a tab-separated bank branch list over HTTP and merges it into the bd_bebank base data
 * by creating, updating or disabling records. downloadExecute holds a distributed lock for the
 * whole run and loads the existing banks with their zh_CN names. It builds a lookup of enabled
 * level-2 administrative divisions keyed by a normalized province_city string, then reads the file
 * line by line and resolves each line's province and city through getAdminKey, getAdmin and the
 * static mapping tables. When an existing bank's city cannot be resolved, its fields are written
 * over its stored record by getObjWithDb. All collected rows are saved in transactional batches,
 * and the caller gets back the error text plus a success flag and a user message.
 */
package kd.bd.assistant.helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.helper.CountryHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class BeBankHelper {

	private static final Log logger = LogFactory.getLog(BeBankHelper.class);

	private static final String SEPARATOR_DOT = "\\.";

	private static final String SEPARATOR_LINE = "_";

	/**
	 * Shared lock name that serializes concurrent runs of downloadExecute, so only one update
	 * writes bank rows at a time.
	 */
	private static final String LOCK_KEY = "BeBankNameListPlugin.update";

	private static final String PROJECT_NAME = "bos-bd-formplugin";

	private static final String ENTITY_BEBANK = "bd_bebank";

	/**
	 * Connect timeout in milliseconds (5000); SOCKET_TIMEOUT below allows 180000 ms between
	 * packets, because the download can be large.
	 */
	private static final int CONNECT_TIMEOUT = 5 * 1000;

	private static final int SOCKET_TIMEOUT = 3 * 60 * 1000;

	/**
	 * The left element holds the collected exception text, or a busy message when the lock is
	 * held. The right pair holds a success flag and a localized message: TRUE only when rows were
	 * saved without any error.
	 */
	public static Pair<String, Pair<Boolean, String>> downloadExecute() {
		// 获取锁
		try (DLock lock = DLock.create(LOCK_KEY);) {
			// tryLock does not wait, so a second caller returns at once instead of queueing;
			// try-with-resources releases the lock on every return path.
			if (!lock.tryLock()) {
				return Pair.of(ResManager.loadKDString("当前正在进行行名行号更新, 请稍后再试", "BeBankNameListPlugin_45", PROJECT_NAME),
						Pair.of(Boolean.FALSE, ResManager.loadKDString("在线更新失败", "BeBankNameListPlugin_44", PROJECT_NAME)));
			}
			InputStream is = null;
			BufferedReader br = null;
			List<DynamicObject> rowList = new ArrayList<>(10);
			Map<String, Object> adminMap = new HashMap<>(10);
			Map<Object, Object> provinceMap = new HashMap<>(10);
			// 获取现有的银行列表
			DynamicObjectCollection bankList = QueryServiceHelper.query(ENTITY_BEBANK, "id, union_number, city, bankcatename,number",
					new QFilter[] {QFilter.sqlExpress("union_number", "=", "fnumber")});
			// Keyed by union number, so existing rows are matched on that value. The query filter
			// keeps only banks whose union number equals their number.
			Map<String, DynamicObject> bankMap = new HashMap<>(bankList.size());
			Map<Object, String> nameMap = new HashMap<>(bankList.size());
			List<String> idList = new ArrayList<>(bankList.size());
			for (DynamicObject obj : bankList){
				bankMap.put(obj.getString("union_number"), obj);
				idList.add(obj.getString("id"));
			}
			List<String> batchIds = null;
			// batchIds is a subList view, so clearing it removes those ids from idList. For
			// example, 1700 ids run as batches of 800, 800 and 100, and the loop ends when idList
			// is empty.
			while (idList.iterator().hasNext()) {
				// 每批最多800条查询中文名称
				if (idList.size() > 800) {
					batchIds = idList.subList(0, 800);
				} else {
					batchIds = idList;
				}
				String sql = "select FID as id, FNAME as name from t_bd_bebank_L b where b.FID in ("
						+ String.join(",", batchIds) + ") and FLOCALEID = 'zh_CN' ";
				DB.query(DBRoute.basedata, sql, new ResultSetHandler<List<Map<String, String>>>() {
					@Override public List<Map<String, String>> handle(ResultSet resultSet) throws SQLException {
						while (resultSet.next()) {
							// Keys are Long ids; later lookups use getLong("id") so that they
							// match these keys.
							nameMap.put(resultSet.getLong("id"), resultSet.getString("name"));
						}
						resultSet.close();
						return null;
					}
				});
				batchIds.clear();
			}
			idList.clear();

			// 无法识别的省市
			Set<String> failedBeBankSet = new TreeSet<>();
			// 更新失败的行号
			List<DynamicObject> failUpdateRowList = new ArrayList<>(10);

			// 所有行号
			Set<String> numberSet = bankMap.keySet();

			// 国内（China）
			DynamicObject countryObj = BusinessDataServiceHelper
					.loadSingle("bd_country", "id", new QFilter[] {CountryHelper.getChinaFilter()});
			// 二级行政区划
			DynamicObject[] adminList = BusinessDataServiceHelper.load("bd_admindivision", "id,fullname,parent",
					new QFilter[] {new QFilter("level", "=", 2), new QFilter("enable", "=", "1")});
			for (DynamicObject admin : adminList) {
				String adminFullName = admin.getString("fullname").trim();
				// Division full names go through the same getAdminKey normalization as the file's
				// province and city, so both sides build equal keys.
				adminMap.put(getAdminKey(adminFullName), admin);
				// Maps a city id to its parent (province) object, so a province can be set from a
				// resolved city.
				provinceMap.put(admin.get("id"), admin.get("parent"));
			}
			Set<String> nameSet = new HashSet<>(10);

			Date currTime = new Date();
			long userId = RequestContext.get().getCurrUserId();
			StringBuilder exceptionMsg = new StringBuilder();
			long successNum = 0;
			try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
				String url = "http://cnaps.example/eb_cloud_cnaps/download?for=eb";
				Object bebankLoadParameter = SystemParamServiceHelper.getPublicParameter("bebankloadurl");
				// The public parameter bebankloadurl replaces the default URL only when it is set
				// and not blank after trimming.
				if (null != bebankLoadParameter && !((String) bebankLoadParameter).trim().equals("")) {
					url = (String) bebankLoadParameter;
				}
				HttpGet httpUrl = new HttpGet(url);
				httpUrl.setConfig(RequestConfig
						.custom()
						.setConnectTimeout(CONNECT_TIMEOUT)
						.setSocketTimeout(SOCKET_TIMEOUT)
						.build());
				HttpResponse response = httpClient.execute(httpUrl);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();

				// The file is decoded as GBK; any other encoding would corrupt the Chinese names
				// used as lookup keys.
				br = new BufferedReader(new InputStreamReader(is, "GBK"));
				String line = null;
				boolean existData = false;
				while ((line = br.readLine()) != null) {
					// Any line read counts as data, even one skipped later, so the invalid-URL
					// message appears only for an empty body.
					existData = true;
					String[] split = line.split("\t");
					// Lines with fewer than 7 tab-separated fields are skipped. The code uses
					// fields 0 (union number), 1 (category), 2 (province), 3 (city) and 5 (name).
					if (split.length < 7) {
						continue;
					}
					String unionNumber = split[0];		// 联行号
					String name = split[5];				// 名称
					String bankCateName = split[1];
					// 清洗csv文件，去除 第一行标题数据, 去除名称重复的数据
					if (unionNumber.equals("\"联行号\"") || !nameSet.add(name)) {
						continue;
					}

					// 转化成项目的省市
					String provinceStr = split[2].trim();
					String municipality = split[3].trim();

					String provincetxt = split[2].trim();
					String citytxt = split[3].trim();

					// First attempt: normalize the raw pair. For example, province 广西壮族自治区 with
					// city 南宁市 becomes the key 广西_南宁.
					Object cityObj = getCity(adminMap, getAdminKey(provinceStr + SEPARATOR_LINE + municipality));
					if (cityObj == null) {
						// Fallback: strip suffixes separately, then try the explicit special cases
						// below.
						provinceStr = getAdmin(provinceStr);
						municipality = getAdmin(municipality);
						String replacedCityName = null;
						// The four municipalities resolve to province_province keys. The other
						// branches map particular city spellings to a fixed key, e.g. 思茅 gives
						// 云南_普洱.
						if ("重庆".equals(provinceStr)) {
							replacedCityName = "重庆" + SEPARATOR_LINE + "重庆";
						} else
						if ("北京".equals(provinceStr)) {
							replacedCityName = "北京" + SEPARATOR_LINE + "北京";
						} else
						if ("天津".equals(provinceStr)) {
							replacedCityName = "天津" + SEPARATOR_LINE + "天津";
						} else
						if ("上海".equals(provinceStr)) {
							replacedCityName = "上海" + SEPARATOR_LINE + "上海";
						} else
						if ("延边".equals(municipality)) {
							replacedCityName = "吉林" + SEPARATOR_LINE + "延边朝鲜族";
						} else
						if ("思茅".equals(municipality)) {
							replacedCityName = "云南"	+ SEPARATOR_LINE + "普洱";
						} else
						if ("巢湖".equals(municipality)) {
							replacedCityName = "安徽"	+ SEPARATOR_LINE + "合肥";
						} else
						if ("鹰谭".equals(municipality)) {
							replacedCityName = "江西"	+ SEPARATOR_LINE + "鹰潭";
						} else
						if ("襄樊".equals(municipality)) {
							replacedCityName = "湖北"	+ SEPARATOR_LINE + "襄阳";
						} else
						if ("吉首".equals(municipality)) {
							replacedCityName = "湖南"	+ SEPARATOR_LINE + "湘西";
						} else
						if ("株州".equals(municipality)) {
							replacedCityName = "湖南"	+ SEPARATOR_LINE + "株洲";
						} else
						if ("图木舒克".equals(municipality)) {
							replacedCityName = "新疆"	+ SEPARATOR_LINE + "图木舒";
						} else
						if ("莱芜".equals(municipality)) {
							replacedCityName = "山东"	+ SEPARATOR_LINE + "济南";
						}
						if (replacedCityName != null) {
							// The replacement key is used as written, without getAdminKey, so it
							// must already be in normalized form.
							cityObj = getCity(adminMap, replacedCityName);
						}
					}
					// 自治州的
					if (cityObj == null && municipality.endsWith("自治州")) {
						// Cuts the last five characters. For example, 大理白族自治州 (7 characters)
						// becomes 大理 before the key 大理's province_大理 is looked up.
						municipality = municipality.substring(0, municipality.length()-5);
						cityObj = getCity(adminMap, provinceStr, municipality);
					}

					if (cityObj == null) {
						// Unresolved pairs are collected only for the error log after saving.
						failedBeBankSet.add(provinceStr + SEPARATOR_LINE + municipality);
						// 无法识别城市，处理其它字段为禁用生成或更新行名行号
						DynamicObject bank = BusinessDataServiceHelper.newDynamicObject(ENTITY_BEBANK);
						// An existing number goes to failUpdateRowList with only its id taken from
						// the stored bank. A new number is added as a new row only if no existing
						// bank has the same zh_CN name.
						if (numberSet.contains(unionNumber)) {
							bank.set("id", bankMap.get(unionNumber).get("id"));
							failUpdateRowList.add(bank);
						} else if (!nameMap.values().contains(name)) {
							bank.set("id", DB.genLongId(ENTITY_BEBANK));
							rowList.add(bank);
						}
						bank.set("masterid", bank.get("id"));
						bank.set("number", unionNumber);
						bank.set("union_number", unionNumber);
						bank.set("name", name);
						bank.set("country", countryObj);
						// Rows without a resolvable city are stored disabled. The raw province and
						// city text is kept in provincetxt and citytxt.
						bank.set("enable", 0);	// 禁用
						bank.set("status", "C");
						bank.set("creator", userId);
						bank.set("createtime", currTime);
						bank.set("modifier", userId);
						bank.set("modifytime", currTime);
						bank.set("bankcatename", bankCateName);

						bank.set("provincetxt", provincetxt);
						bank.set("citytxt", citytxt);
						continue;
					}
					// 获取城市对应的省
					Object provinceObj = provinceMap.get(((DynamicObject)cityObj).getPkValue());
					if (numberSet.contains(unionNumber)) {
						// 判断是否需要更新
						if (((cityObj != null && ((DynamicObject) cityObj).getPkValue().equals(bankMap.get(unionNumber).get("city")))
								&& (name.equals(nameMap.get(bankMap.get(unionNumber).getLong("id"))))
								&& (bankCateName.equals(bankMap.get(unionNumber).getString("bankcatename"))))) {
							continue;
						}
						DynamicObject bank = BusinessDataServiceHelper.loadSingle(bankMap.get(unionNumber).get("id"), ENTITY_BEBANK);
						// A stored bank missing its city or province is re-enabled now that both
						// can be set.
						if (bank.getDynamicObject("city") == null || bank.getDynamicObject("province") == null) {
							bank.set("enable", 1);	//启用
						}
						bank.set("country", countryObj);
						bank.set("name", name);
						bank.set("city", cityObj);
						bank.set("province", provinceObj);
						bank.set("bankcatename", bankCateName);
						bank.set("modifytime", currTime);
						bank.set("modifier", userId);

						rowList.add(bank);
					} else if (!nameMap.values().contains(name)) {
						DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(ENTITY_BEBANK);
						obj.set("number", unionNumber);
						obj.set("union_number", unionNumber);
						obj.set("name", name);
						obj.set("country", countryObj);
						obj.set("enable", 1);	// 启用
						obj.set("status", "C");
						obj.set("city", cityObj);
						obj.set("province", provinceObj);
						obj.set("creator", userId);
						obj.set("createtime", currTime);
						obj.set("modifier", userId);
						obj.set("modifytime", currTime);
						// The same generated id is used for both id and masterid.
						long id = DB.genLongId(ENTITY_BEBANK);
						obj.set("id", id);
						obj.set("masterid", id);
						obj.set("bankcatename", bankCateName);

						rowList.add(obj);
					}
				}
				if (!existData) {
					exceptionMsg.append(ResManager.loadKDString("网址无效未能下载有效数据，请检查公共参数设置是否有误", "BeBankNameListPlugin_46", PROJECT_NAME));
				}
			} catch (Exception e) {
				logger.error(e);
				exceptionMsg.append(ExceptionUtils.getExceptionStackTraceMessage(e));
			} finally {
				try {
					if (null != br) {
						br.close();
					}
					if (null != is) {
						is.close();
					}
				} catch (IOException e) {
					logger.error(e);
				}
			}

			// 处理当前更新失败的行名行号，在原有更新项中重新写入更新
			rowList.addAll(getObjWithDb(failUpdateRowList));
			// 保存修改
			if (!rowList.isEmpty()) {
				int endIndex = rowList.size();
				// 分批更新
				while (true) {
					// Saves from the end in chunks of up to 50000, each in its own new
					// transaction. For example, 120000 rows run as [70000,120000), [20000,70000),
					// then [0,20000).
					int startIndex = Math.max(0, endIndex - 50000);
					try (TXHandle tx = TX.requiresNew()) {
						try {
							DynamicObject[] dataArr = rowList.subList(startIndex, endIndex).toArray(new DynamicObject[0]);
							endIndex = startIndex;
							Object[] successObj = SaveServiceHelper.save(dataArr);
							successNum = successNum + successObj.length;
						} catch (Exception e) {
							// Only the failing chunk is rolled back; chunks committed earlier stay
							// saved, and the loop stops.
							tx.markRollback();
							logger.error(e);
							exceptionMsg.append(ExceptionUtils.getExceptionStackTraceMessage(e));
							break;
						}
					}
					if (startIndex == 0) {
						break;
					}
				}
			}
			if (failedBeBankSet != null &&failedBeBankSet.size() > 0){
				logger.error(failedBeBankSet.toString());
			}
			// 检验修改结果
			if (exceptionMsg.length() != 0) {
				String msg;
				if (successNum > 0) {
					msg = String.format(
							ResManager.loadKDString("%s条记录完成在线更新，其它未更新数据存在异常",
									"BeBankNameListPlugin_42", PROJECT_NAME), successNum);
				} else {
					msg = ResManager.loadKDString("在线更新失败", "BeBankNameListPlugin_44",
							PROJECT_NAME);
				}
				return Pair.of(exceptionMsg.toString(), Pair.of(Boolean.FALSE, msg));
			}
			// With no error, a non-empty rowList means rows were saved. An empty one means the
			// data was already current.
			if (CollectionUtils.isNotEmpty(rowList)) {
				String msg = String.format(
						ResManager.loadKDString("成功导入%s条数据。", "BeBankNameListPlugin_35",
								PROJECT_NAME), successNum);
				return Pair.of(exceptionMsg.toString(), Pair.of(Boolean.TRUE, msg));
			}
			// 当前已是最新数据
			String msg = ResManager.loadKDString("当前已是最新数据。", "BeBankNameListPlugin_36", PROJECT_NAME);
			return Pair.of(exceptionMsg.toString(), Pair.of(Boolean.FALSE, msg));
		}
	}

	/**
	 * 从数据库加载对应记录，并用传入行中的非空字段值覆盖
	 *
	 * @param rowList 待更新的行
	 * @return List<DynamicObject> 合并后的数据库记录
	 */
	private static List<DynamicObject> getObjWithDb(List<DynamicObject> rowList) {
		// Null or empty input is returned as is.
		if (rowList == null || rowList.size() < 1) {
			return rowList;
		}
		MainEntityType entryType = EntityMetadataCache
				.getDataEntityType(rowList.get(0).getDataEntityType().getName());
		// Loads the full stored records for the rows' ids, using the metadata of the first row's
		// entity type.
		DynamicObject[] rowListFromDb = BusinessDataServiceHelper.load(
				rowList.stream().map(o -> o.get("id")).toArray(), entryType);
		Map<Object, DynamicObject> rowListFromDbMap = Arrays.stream(rowListFromDb)
				.collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
		Set<String> fields = entryType.getFields().keySet();
		for (DynamicObject row : rowList) {
			if (rowListFromDbMap.containsKey(row.get("id"))) {
				DynamicObject rowFromDb = rowListFromDbMap.get(row.get("id"));
				// Only non-null fields are copied over the stored values, so unset fields keep
				// their stored data. Fields that fail to set are skipped silently.
				for (String field : fields) {
					try {
						if (row.get(field) != null) {
							rowFromDb.set(field, row.get(field));
						}
					} catch (Exception ignored) {
					}
				}
			}
		}
		// Returns only rows found in the database, in the map's iteration order rather than the
		// input order.
		return rowListFromDbMap.values().stream().collect(Collectors.toList());
	}

	// 省市全称到简称的映射
	private static final Map<String, String> provinceMapping = new HashMap<>();
	/**
	 * City and district names mapped to the spelling used in the division keys. Several names map
	 * to the same target, such as three districts to 滨海新区.
	 */
	private static final Map<String, String> cityMapping = new HashMap<>();

	static {
		provinceMapping.put("内蒙古自治区", "内蒙古");
		provinceMapping.put("宁夏回族自治区", "宁夏");
		provinceMapping.put("广西壮族自治区", "广西");
		provinceMapping.put("新疆维吾尔自治区", "新疆");
		provinceMapping.put("西藏自治区", "西藏");

		cityMapping.put("大理白族自治州", "大理");
		cityMapping.put("德宏傣族景颇族自治州", "德宏");
		cityMapping.put("怒江傈僳族自治州", "怒江");
		cityMapping.put("文山壮族苗族自治州", "文山");
		cityMapping.put("楚雄彝族自治州", "楚雄");
		cityMapping.put("红河哈尼族彝族自治州", "红河");
		cityMapping.put("西双版纳傣族自治州", "西双版纳");
		cityMapping.put("迪庆藏族自治州", "迪庆");
		cityMapping.put("延边朝鲜族自治州", "延边朝鲜族");
		cityMapping.put("凉山彝族自治州", "凉山");
		cityMapping.put("甘孜藏族自治州", "甘孜");
		cityMapping.put("阿坝藏族羌族自治州", "阿坝");
		cityMapping.put("恩施土家族苗族自治州", "恩施");
		cityMapping.put("临夏回族自治州", "临夏");
		cityMapping.put("甘南藏族自治州", "甘南");
		cityMapping.put("黔东南苗族侗族自治州", "黔东南");
		cityMapping.put("黔南布依族苗族自治州", "黔南");
		cityMapping.put("黔西南布依族苗族自治州", "黔西南");
		cityMapping.put("神农架林区", "神农架");
		cityMapping.put("伊犁哈萨克自治州", "伊犁");
		cityMapping.put("博尔塔拉蒙古自治州", "博尔塔拉");
		cityMapping.put("巴音郭楞蒙古自治州", "巴音郭楞");
		cityMapping.put("昌吉回族自治州", "昌吉");
		cityMapping.put("果洛藏族自治州", "果洛");
		cityMapping.put("海北藏族自治州", "海北");
		cityMapping.put("海西蒙古族藏族自治州", "海西");
		cityMapping.put("玉树藏族自治州", "玉树");
		cityMapping.put("黄南藏族自治州", "黄南");
		cityMapping.put("海南藏族自治州", "海南藏族");
		cityMapping.put("克孜勒苏柯尔克孜自治州", "克孜勒苏柯尔克孜");
		cityMapping.put("湘西土家族苗族自治州", "湘西");
		cityMapping.put("樟木口岸镇", "日喀则");
		cityMapping.put("临夏县", "临夏");
		cityMapping.put("蓟州区", "蓟县");
		cityMapping.put("图木舒克市", "图木舒");
		cityMapping.put("塘沽区（滨海新区）", "滨海新区");
		cityMapping.put("汉沽区（滨海新区）", "滨海新区");
		cityMapping.put("大港区（滨海新区）", "滨海新区");

		cityMapping.put("白沙黎族自治县", "白沙");
		cityMapping.put("保亭黎族苗族自治县", "保亭");
		cityMapping.put("昌江黎族自治县", "昌江");
		cityMapping.put("乐东黎族自治县", "乐东");
		cityMapping.put("陵水黎族自治县", "陵水");
		cityMapping.put("彭水苗族土家族自治县", "彭水");
		cityMapping.put("琼中黎族苗族自治县", "琼中");
		cityMapping.put("石柱土家族自治县", "石柱");
		cityMapping.put("秀山土家族苗族自治县", "秀山");
		cityMapping.put("酉阳土家族苗族自治县", "酉阳");
	}

    /**
     * 去掉行政区划名称的后缀得到简称；自治州、自治县、新区、林区保留原名并记录日志。
     */
    private static String getAdmin(String name) {
        // Rules apply in order. 地区 loses two characters. 省, 市 or 盟 loses one at any length. For
        // names longer than two characters, a trailing 州, 县 or 区 is removed unless it is part of
        // 自治州, 自治县, 新区 or 林区. Example: 广东省 gives 广东 and 朝阳区 gives 朝阳. The name must not be null.
        if (name.endsWith("地区")) {
			name = name.substring(0, name.length() - 2);
		} else
		if (name.endsWith("省") || name.endsWith("市") || name.endsWith("盟")) {
			name = name.substring(0, name.length() - 1);
		} else if (name.length() > 2) {
			if (name.endsWith("州")) {
				if (!name.endsWith("自治州")) {
					name = name.substring(0, name.length() - 1);
				} else {
					logger.info("存在未映射简称的自治州，名称为：" + name + "，如要关联请全文匹配");
				}
			} else if (name.endsWith("县")) {
				if (!name.endsWith("自治县")) {
					name = name.substring(0, name.length() - 1);
				} else {
					logger.info("存在未映射简称的自治县，名称为：" + name + "，如要关联请全文匹配");
				}
			} else if (name.endsWith("区")) {	// "地区"已在上面处理
				if (!name.endsWith("新区") && !name.endsWith("林区")) {
					name = name.substring(0, name.length() - 1);
				} else {
					logger.info("存在未映射简称的区，名称为：" + name + "，如要关联请全文匹配");
				}
			}
		}
		return name;
	}

	private static String getAdminKey(String adminFullName) {
		String[] adminArr;
		// An underscore separator is checked before a dot. A name with neither, or with fewer than
		// two parts, is returned unchanged, and only the first two parts are used.
		if (adminFullName.contains(SEPARATOR_LINE)) {
			adminArr = adminFullName.split(SEPARATOR_LINE);
		} else if (adminFullName.contains(".")) {
			adminArr = adminFullName.split(SEPARATOR_DOT);
		} else {
			return adminFullName;
		}
		if (adminArr.length < 2) {
			return adminFullName;
		}

		String province = adminArr[0];
		String city = adminArr[1];

		// 映射省市重命名
		String replacedProvince = provinceMapping.get(province);
		String replacedCity = cityMapping.get(city);

		if (replacedProvince != null) {
			province = replacedProvince;
		}
		if (replacedCity != null) {
			city = replacedCity;
		}

		// Mapping runs before suffix stripping, so mapped short names such as 大理 pass through
		// getAdmin unchanged.
		city = getAdmin(city);
		province = getAdmin(province);

		return province + SEPARATOR_LINE + city;
	}

	/**
	 * Joins province and city with an underscore. Callers must pass the forms already normalized,
	 * since no normalization happens here.
	 */
	private static Object getCity(Map<String, Object> adminMap, String provinceStr, String municipality) {
		return getCity(adminMap, provinceStr + SEPARATOR_LINE + municipality);
	}

	private static Object getCity(Map<String, Object> adminMap, String fullNameStr) {
		return adminMap.get(fullNameStr);
	}
}
