/*
 * Stand-in for the task engine's Scheduler (com.adventnet.taskengine), which cannot be had here:
 * it keeps a schedule's admin status and next run time in the task engine's tables, and runs no
 * task.
 */
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.Calendar;

public class Scheduler
{
    public void setScheduledTaskAdminStatus(Long schedule_id, Long task_id, int admin_status) throws DataAccessException
    {
        UpdateQueryImpl update_query = new UpdateQueryImpl("Scheduled_Task");
        update_query.setUpdateColumn("ADMIN_STATUS", admin_status);
        update_query.setCriteria(new Criteria(new Column("Scheduled_Task", "SCHEDULE_ID"), schedule_id, Criteria.EQUAL)
                .and(new Column("Scheduled_Task", "TASK_ID"), task_id, Criteria.EQUAL));
        DataAccess.update(update_query);
    }

    /**
     * Sets the schedule's Task_Input.SCHEDULE_TIME to the next run its Calendar row gives: daily,
     * weekly on DAY_OF_WEEK (1 is Sunday, as java.util.Calendar counts) or monthly on
     * DATE_OF_MONTH (the month's last day where it has fewer), at TIME_OF_DAY minutes after
     * midnight.
     */
    public void updateSchedule(DataObject schedule_do) throws DataAccessException
    {
        Row calendar_row = schedule_do.getRow("Calendar");
        Timestamp next_run = new Timestamp(getNextRun(calendar_row, Calendar.getInstance()).getTimeInMillis());
        UpdateQueryImpl update_query = new UpdateQueryImpl("Task_Input");
        update_query.setUpdateColumn("SCHEDULE_TIME", next_run);
        update_query.setCriteria(new Criteria(new Column("Task_Input", "SCHEDULE_ID"), calendar_row.getLong("SCHEDULE_ID"), Criteria.EQUAL));
        DataAccess.update(update_query);
    }

    static Calendar getNextRun(Row calendar_row, Calendar now)
    {
        long time_of_day = calendar_row.getLong("TIME_OF_DAY");
        String frequency = calendar_row.getString("REPEAT_FREQUENCY");
        Calendar next_run = (Calendar) now.clone();
        next_run.set(Calendar.SECOND, 0);
        next_run.set(Calendar.MILLISECOND, 0);
        next_run.set(Calendar.HOUR_OF_DAY, (int) (time_of_day / 60));
        next_run.set(Calendar.MINUTE, (int) (time_of_day % 60));
        for (int day = 0; day < 400; day++)
        {
            boolean due = "weekly".equals(frequency) ? next_run.get(Calendar.DAY_OF_WEEK) == calendar_row.getInt("DAY_OF_WEEK")
                    : !"monthly".equals(frequency) || next_run.get(Calendar.DAY_OF_MONTH)
                    == Math.min(calendar_row.getInt("DATE_OF_MONTH"), next_run.getActualMaximum(Calendar.DAY_OF_MONTH));
            if (due && next_run.after(now))
            {
                return next_run;
            }
            next_run.add(Calendar.DAY_OF_MONTH, 1);
        }
        throw new IllegalArgumentException("No next run for the schedule " + calendar_row.getLong("SCHEDULE_ID"));
    }
}
