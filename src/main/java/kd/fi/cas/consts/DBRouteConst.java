package kd.fi.cas.consts;

import kd.bos.db.DBRoute;

/**
 * 数据库路由
 */
public class DBRouteConst {

    /**
     * 出纳库
     */
    public static final DBRoute cas = new DBRoute("cas");
}
