/*
 * Small static helpers for logging a full exception stack trace and computing paging offsets.
 */
package kr.soltadex.activity.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringTool
{
    private static final Logger log= LoggerFactory.getLogger(StringTool.class);

    public static void printLog(Exception e){
        StringWriter sw =new StringWriter();
        PrintWriter pw=new PrintWriter(sw);
        e.printStackTrace(pw);
        log.error(sw.getBuffer().toString());
    }

    /**
     * <分页计算的方法>
     *
     */
    public static Integer calculatePage(Integer pageIndex, Integer pageSize) {
        // Null arguments default to page 0 and size 10; page 2 of size 10 gives offset 20.
        Integer startPos = 0;
        pageIndex = (pageIndex == null ? 0 : pageIndex);
        pageSize = (pageSize == null ? 10 : pageSize);
        startPos = pageIndex * pageSize;
        return startPos;
    }
}
